/*
 * Holds every item field in one mutable data class, together with the recolour, palette, parameter
 * and extras behaviour of the interfaces it implements. equals and hashCode are overridden to go
 * through values() with Arrays.deepEquals and deepHashCode. This is needed because the data-class
 * versions would compare the array fields by reference, so two decodes of the same item would
 * never be equal. getChangedModelColors and getChangedTextureColors turn the replacement pairs
 * into text for the editors.
 */
package org.beldarex.rs3.cache.definition.data

import org.beldarex.rs3.cache.Definition
import org.beldarex.rs3.cache.definition.ColorPalette
import org.beldarex.rs3.cache.definition.Extra
import org.beldarex.rs3.cache.definition.Parameterized
import org.beldarex.rs3.cache.definition.Recolourable
import java.util.Arrays

/**
 * An item definition. The defaults are the values ItemEncoder leaves out.
 */
data class ItemDefinition(
        override var id: Int = -1,
        var modelId: Int = 0,
        var name: String = "null",
        var spriteScale: Int = 2000,
        var spritePitch: Int = 0,
        var spriteCameraRoll: Int = 0,
        var spriteTranslateX: Int = 0,
        var spriteTranslateY: Int = 0,
        var stackable: Int = 0,
        var cost: Int = 1,
        var members: Boolean = false,
        var multiStackSize: Int = -1,
        var primaryMaleModel: Int = -1,
        var secondaryMaleModel: Int = -1,
        var primaryFemaleModel: Int = -1,
        var secondaryFemaleModel: Int = -1,
        var floorOptions: Array<String?> = arrayOf(null, null, "Take", null, null),
        var options: Array<String?> = arrayOf(null, null, null, null, "Drop"),
        override var originalColours: ShortArray? = null,
        override var modifiedColours: ShortArray? = null,
        override var originalTextureColours: ShortArray? = null,
        override var modifiedTextureColours: ShortArray? = null,
        override var recolourPalette: ByteArray? = null,
        var exchangeable: Boolean = false,
        var tertiaryMaleModel: Int = -1,
        var tertiaryFemaleModel: Int = -1,
        var primaryMaleDialogueHead: Int = -1,
        var primaryFemaleDialogueHead: Int = -1,
        var secondaryMaleDialogueHead: Int = -1,
        var secondaryFemaleDialogueHead: Int = -1,
        var spriteCameraYaw: Int = 0,
        var dummyItem: Int = 0,
        var noteId: Int = -1,
        var notedTemplateId: Int = -1,
        var stackIds: IntArray? = null,
        var stackAmounts: IntArray? = null,
        var floorScaleX: Int = 128,
        var floorScaleZ: Int = 128,
        var floorScaleY: Int = 128,
        var ambience: Int = 0,
        var diffusion: Int = 0,
        var team: Int = 0,
        var lendId: Int = -1,
        var lendTemplateId: Int = -1,
        var maleWieldX: Int = 0,
        var maleWieldZ: Int = 0,
        var maleWieldY: Int = 0,
        var femaleWieldX: Int = 0,
        var femaleWieldZ: Int = 0,
        var femaleWieldY: Int = 0,
        var primaryCursorOpcode: Int = -1,
        var primaryCursor: Int = -1,
        var secondaryCursorOpcode: Int = -1,
        var secondaryCursor: Int = -1,
        var primaryInterfaceCursorOpcode: Int = -1,
        var primaryInterfaceCursor: Int = -1,
        var secondaryInterfaceCursorOpcode: Int = -1,
        var secondaryInterfaceCursor: Int = -1,
        var campaigns: IntArray? = null,
        var pickSizeShift: Int = 0,
        var singleNoteId: Int = -1,
        var singleNoteTemplateId: Int = -1,
        override var params: HashMap<Long, Any>? = null,
        override var extras: Map<String, Any>? = emptyMap()
) : Definition, Recolourable, ColorPalette, Parameterized, Extra {

    // Returns "[]" when either array is null. Otherwise there is one entry per index of
    // originalColours, each formatted by the transform and joined with commas, without surrounding
    // brackets. Empty arrays therefore produce an empty string, not "[]".
    fun getChangedModelColors(): String {
        val originalColours = originalColours ?: return "[]"
        val modifiedColours = modifiedColours ?: return "[]"
        return originalColours.indices.joinToString(",", transform = ItemDefinitionGetChangedModelColorsClosure(originalColours, modifiedColours))
    }

    // Works like getChangedModelColors, but on the texture arrays. It returns "[]" when either is
    // null and an empty string when originalTextureColours is empty.
    fun getChangedTextureColors(): String {
        val originalColours = originalTextureColours ?: return "[]"
        val modifiedColours = modifiedTextureColours ?: return "[]"
        return originalColours.indices.joinToString(",", transform = ItemDefinitionGetChangedTextureColorsClosure(originalColours, modifiedColours))
    }

    // Every field in constructor order; arrays are compared and hashed by content.
    private fun values(): Array<Any?> = arrayOf(id, modelId, name, spriteScale, spritePitch, spriteCameraRoll,
        spriteTranslateX, spriteTranslateY, stackable, cost, members, multiStackSize, primaryMaleModel,
        secondaryMaleModel, primaryFemaleModel, secondaryFemaleModel, floorOptions, options, originalColours,
        modifiedColours, originalTextureColours, modifiedTextureColours, recolourPalette, exchangeable,
        tertiaryMaleModel, tertiaryFemaleModel, primaryMaleDialogueHead, primaryFemaleDialogueHead,
        secondaryMaleDialogueHead, secondaryFemaleDialogueHead, spriteCameraYaw, dummyItem, noteId, notedTemplateId,
        stackIds, stackAmounts, floorScaleX, floorScaleZ, floorScaleY, ambience, diffusion, team, lendId,
        lendTemplateId, maleWieldX, maleWieldZ, maleWieldY, femaleWieldX, femaleWieldZ, femaleWieldY,
        primaryCursorOpcode, primaryCursor, secondaryCursorOpcode, secondaryCursor, primaryInterfaceCursorOpcode,
        primaryInterfaceCursor, secondaryInterfaceCursorOpcode, secondaryInterfaceCursor, campaigns, pickSizeShift,
        singleNoteId, singleNoteTemplateId, params, extras)

    // The identity check returns early. Otherwise deepEquals compares every value in values()
    // order: array fields by their elements, and params and extras through their own equals.
    override fun equals(other: Any?): Boolean =
        this === other || other is ItemDefinition && Arrays.deepEquals(values(), other.values())

    // The hash is built from the same values as equals, so equal definitions hash alike. Because
    // every field is var, changing a definition after putting it in a hash-based collection
    // changes its hash.
    override fun hashCode(): Int = Arrays.deepHashCode(values())
}
