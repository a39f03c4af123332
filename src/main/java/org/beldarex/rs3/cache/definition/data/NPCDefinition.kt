/*
 * Holds every NPC field in one mutable data class. It adds varbit- or varp-driven transforms
 * through Transforms to the recolour, palette, parameter and extras interfaces also used by items.
 * equals and hashCode go through values() with the deep Arrays helpers, so modelIds, options, the
 * colour arrays, transforms, campaigns and each inner translations array compare by content. A
 * plain data class would compare them by reference. getChangedModelColors and
 * getChangedTextureColors render the replacement pairs as editor text.
 */
package org.beldarex.rs3.cache.definition.data

import org.beldarex.rs3.cache.Definition
import org.beldarex.rs3.cache.Transforms
import org.beldarex.rs3.cache.definition.ColorPalette
import org.beldarex.rs3.cache.definition.Extra
import org.beldarex.rs3.cache.definition.Parameterized
import org.beldarex.rs3.cache.definition.Recolourable
import java.util.Arrays

/**
 * An NPC definition. The defaults are the values NPCEncoder leaves out.
 */
data class NPCDefinition(
        override var id: Int = -1,
        var modelIds: IntArray? = null,
        var name: String = "null",
        var size: Int = 1,
        var options: Array<String?> = arrayOfNulls(5),
        override var originalColours: ShortArray? = null,
        override var modifiedColours: ShortArray? = null,
        override var originalTextureColours: ShortArray? = null,
        override var modifiedTextureColours: ShortArray? = null,
        override var recolourPalette: ByteArray? = null,
        var dialogueModels: IntArray? = null,
        var drawMinimapDot: Boolean = true,
        var combat: Int = -1,
        var scaleXY: Int = 128,
        var scaleZ: Int = 128,
        var priorityRender: Boolean = false,
        var lightModifier: Int = 0,
        var shadowModifier: Int = 0,
        var headIcon: Int = -1,
        var rotation: Int = 32,
        override var varbit: Int = 0,
        override var varp: Int = 0,
        override var transforms: IntArray? = null,
        var clickable: Boolean = true,
        var slowWalk: Boolean = true,
        var animateIdle: Boolean = true,
        var primaryShadowColour: Int = 0,
        var secondaryShadowColour: Int = 0,
        var primaryShadowModifier: Int = -96,
        var secondaryShadowModifier: Int = -16,
        var walkMask: Int = 0,
        // One x, y, z offset per model, null where a model has none.
        var translations: Array<IntArray?>? = null,
        var hitbarSprite: Int = -1,
        var height: Int = -1,
        var respawnDirection: Int = 4,
        var renderEmote: Int = -1,
        var idleSound: Int = -1,
        var crawlSound: Int = -1,
        var walkSound: Int = -1,
        var runSound: Int = -1,
        var soundDistance: Int = 0,
        var primaryCursorOp: Int = -1,
        var primaryCursor: Int = -1,
        var secondaryCursorOp: Int = -1,
        var secondaryCursor: Int = -1,
        var attackCursor: Int = -1,
        var armyIcon: Int = -1,
        var spriteId: Int = -1,
        var ambientSoundVolume: Int = 255,
        var visiblePriority: Boolean = false,
        var mapFunction: Int = -1,
        var invisiblePriority: Boolean = false,
        var hue: Int = 0,
        var saturation: Int = 0,
        var lightness: Int = 0,
        var opacity: Int = 0,
        var mainOptionIndex: Int = -1,
        var campaigns: IntArray? = null,
        var vorbis: Boolean = false,
        var anInt2803: Int = -1,
        var anInt2844: Int = 256,
        var anInt2852: Int = 256,
        var anInt2831: Int = 0,
        var anInt2862: Int = 0,
        override var params: HashMap<Long, Any>? = null,
        override var extras: Map<String, Any>? = emptyMap()
) : Definition, Recolourable, ColorPalette, Parameterized, Extra, Transforms {

    // Returns "[]" when either colour array is null. Otherwise it formats one entry per index of
    // originalColours through the transform, joined by commas with no brackets. An empty
    // originalColours yields an empty string.
    fun getChangedModelColors(): String {
        val originalColours = originalColours ?: return "[]"
        val modifiedColours = modifiedColours ?: return "[]"
        return originalColours.indices.joinToString(",", transform = NPCDefinitionGetChangedModelColorsClosure(originalColours, modifiedColours))
    }

    // Works the same way on the texture arrays: "[]" when either is null, otherwise one
    // comma-separated entry per index of originalTextureColours.
    fun getChangedTextureColors(): String {
        val originalColours = originalTextureColours ?: return "[]"
        val modifiedColours = modifiedTextureColours ?: return "[]"
        return originalColours.indices.joinToString(",", transform = NPCDefinitionGetChangedTextureColorsClosure(originalColours, modifiedColours))
    }

    // Every field in constructor order; arrays, translations' inner ones too, by content.
    private fun values(): Array<Any?> = arrayOf(id, modelIds, name, size, options, originalColours, modifiedColours,
        originalTextureColours, modifiedTextureColours, recolourPalette, dialogueModels, drawMinimapDot, combat,
        scaleXY, scaleZ, priorityRender, lightModifier, shadowModifier, headIcon, rotation, varbit, varp, transforms,
        clickable, slowWalk, animateIdle, primaryShadowColour, secondaryShadowColour, primaryShadowModifier,
        secondaryShadowModifier, walkMask, translations, hitbarSprite, height, respawnDirection, renderEmote,
        idleSound, crawlSound, walkSound, runSound, soundDistance, primaryCursorOp, primaryCursor, secondaryCursorOp,
        secondaryCursor, attackCursor, armyIcon, spriteId, ambientSoundVolume, visiblePriority, mapFunction,
        invisiblePriority, hue, saturation, lightness, opacity, mainOptionIndex, campaigns, vorbis, anInt2803,
        anInt2844, anInt2852, anInt2831, anInt2862, params, extras)

    // Two NPCs are equal only if every value in values() matches. deepEquals treats two null
    // translations entries as equal, and compares non-null inner arrays element by element.
    override fun equals(other: Any?): Boolean =
        this === other || other is NPCDefinition && Arrays.deepEquals(values(), other.values())

    // Derived from the same values as equals, so definitions that compare equal share a hash.
    // Editing any var field afterwards changes the hash of an instance already stored in a
    // hash-based collection.
    override fun hashCode(): Int = Arrays.deepHashCode(values())
}
