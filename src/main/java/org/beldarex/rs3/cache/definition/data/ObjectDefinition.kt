/*
 * Holds the decoded properties of one map object: its models and model types, footprint size,
 * right-click options (six slots, with only the last set to "Examine" by default), recolour and
 * retexture arrays, ambient sound, animation, map-scene and transform data, plus parameter and
 * extra maps. The class declares its own equals, hashCode and toString in place of the data-class
 * versions, and these compare, hash and print every array field by its contents rather than by
 * reference. clone gives a shallow field-by-field copy. The two colour methods turn the recolour
 * pairs into a comma-joined string, one entry per index of the original array.
 */
package org.beldarex.rs3.cache.definition.data

import org.beldarex.rs3.cache.Definition
import org.beldarex.rs3.cache.Transforms
import org.beldarex.rs3.cache.definition.ColorPalette
import org.beldarex.rs3.cache.definition.Extra
import org.beldarex.rs3.cache.definition.Parameterized
import org.beldarex.rs3.cache.definition.Recolourable

/**
 * An object definition.
 */
data class ObjectDefinition(
        override var id: Int = -1,
        var modelIds: IntArray? = null,
        var modelTypes: IntArray? = null,
        var name: String = "null",
        var sizeX: Int = 1,
        var sizeY: Int = 1,
        var blocksSky: Boolean = true,
        var solid: Int = 2,
        var interactive: Int = -1,
        var contouredGround: Byte = 0,
        var delayShading: Boolean = false,
        var offsetMultiplier: Int = 64,
        var brightness: Int = 0,
        var options: Array<String?> = arrayOf(null, null, null, null, null, "Examine"),
        var contrast: Int = 0,
        override var originalColours: ShortArray? = null,
        override var modifiedColours: ShortArray? = null,
        override var originalTextureColours: ShortArray? = null,
        override var modifiedTextureColours: ShortArray? = null,
        override var recolourPalette: ByteArray? = null,
        var mirrored: Boolean = false,
        var castsShadow: Boolean = true,
        var modelSizeX: Int = 128,
        var modelSizeZ: Int = 128,
        var modelSizeY: Int = 128,
        var blockFlag: Int = 0,
        var offsetX: Int = 0,
        var offsetZ: Int = 0,
        var offsetY: Int = 0,
        var blocksLand: Boolean = false,
        var ignoreOnRoute: Boolean = false,
        var supportItems: Int = -1,
        var ambientSoundId: Int = -1,
        var ambientSoundMinDelay: Int = 0,
        var ambientSoundMaxDelay: Int = 0,
        var animationId: Int = 0,
        var alternateModelIds: IntArray? = null,
        var configId: Int = -1,
        var hideMinimap: Boolean = false,
        var isSolidFlag: Boolean = true,
        var animateImmediately: Boolean = true,
        var isInteractable: Boolean = false,
        var blocksProjectile: Boolean = false,
        var isMembers: Boolean = false,
        var adjustMapSceneRotation: Boolean = false,

        var hasAnimation: Boolean = false,
        var animationFrameCount: Int = -1,
        var animationDuration: Int = -1,
        var unknownAnimationField: Int = -1,
        var unknownField1: Int = -1,

        var mapSceneRotation: Int = 0,
        var mapSceneId: Int = -1,
        var cullingType: Int = -1,
        var brightnessOverride: Int = 255,
        var invertMapScene: Boolean = false,

        var animations: IntArray? = null,
        var percents: IntArray? = null,

        var mapDefinitionId: Int = -1,
        var transformVarbitIds: IntArray? = null,
        var ambientSoundVolume: Byte = 0,
        var ambientSoundPitch: Byte = 0,
        var ambientSoundRadius: Byte = 0,
        var ambientSoundEffectType: Byte = 0,
        var unknownInt1: Int = 0,
        var unknownInt2: Int = 0,
        var unknownInt3: Int = 0,
        var unknownInt4: Int = 0,

        var aBoolean2961: Boolean = false,

        var aBoolean2993: Boolean = false,

        var mapSceneBrightness: Int = 960,
        var unknownInt5: Int = 0,
        var modelBrightness: Int = 256,
        var modelShadow: Int = 256,
        var isWalkable: Boolean = false,
        var unknownInt6: Int = 0,
        override var params: HashMap<Long, Any>? = null,
        override var extras: Map<String, Any>? = emptyMap(),
        override var varbit: Int = 0,
        override var varp: Int = 0,

        override var transforms: IntArray? = null
) : Definition, Recolourable, ColorPalette, Parameterized, Extra, Transforms, Cloneable {
    // Widens the protected Object.clone to public. It only works because the class implements
    // Cloneable; without that the call would throw CloneNotSupportedException. The copy is
    // shallow, so arrays, options and the params map stay shared with the source. Any change to an
    // element in one object shows in the other, while reassigning a whole field does not. The
    // return type is Any, so callers must cast the result to ObjectDefinition.
    public override fun clone(): Any = super.clone()
    // Returns "[]" when either colour array is null. Otherwise it returns one entry per index of
    // originalColours, joined by commas, with each entry built by the closure from both arrays.
    fun getChangedModelColors(): String {
        // Copies the nullable var property into a local once. This gives a non-null value that the
        // closure can capture, even though the property itself may be reassigned at any time.
        var originalColours = originalColours ?: return "[]"
        val modifiedColours = modifiedColours ?: return "[]"
        // The number of entries follows originalColours alone. For example, three original colours
        // give indices 0, 1 and 2, so three joined strings. An empty array gives an empty string,
        // not "[]".
        return originalColours.indices.joinToString(",", transform = ObjectDefinitionGetChangedModelColorsClosure(originalColours, modifiedColours))
    }

    // Works like getChangedModelColors, but reads the texture colour pair. It returns "[]" if
    // either originalTextureColours or modifiedTextureColours is null.
    fun getChangedTextureColors(): String {
        // The local is named originalColours but holds the texture array. It shadows the
        // model-colour property only inside this method.
        var originalColours = originalTextureColours ?: return "[]"
        val modifiedColours = modifiedTextureColours ?: return "[]"
        // The entry count comes from originalTextureColours. An empty array gives "" rather than
        // "[]".
        return originalColours.indices.joinToString(",", transform = ObjectDefinitionGetChangedTextureColorsClosure(originalColours, modifiedColours))
    }

    // Compares every constructor property of the two objects and returns false at the first one
    // that differs. Array fields are compared by their contents, so two definitions decoded from
    // the same data are equal even though their arrays are separate objects. Any field added to
    // the class must also be added here and in hashCode, or equal objects may hash differently.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null javaClass, so this returns false without throwing. Because a
        // data class is final, only another ObjectDefinition gets past this check.
        if (javaClass != other?.javaClass) return false

        // Smart-casts other, so the checks below can read its fields directly.
        other as ObjectDefinition

        // The id is checked first, so definitions with different ids return after a single
        // comparison.
        if (id != other.id) return false
        // The nullable contentEquals returns true when both arrays are null, and false when only
        // one is null.
        if (!modelIds.contentEquals(other.modelIds)) return false
        if (!modelTypes.contentEquals(other.modelTypes)) return false
        if (name != other.name) return false
        if (sizeX != other.sizeX) return false
        if (sizeY != other.sizeY) return false
        if (blocksSky != other.blocksSky) return false
        if (solid != other.solid) return false
        if (interactive != other.interactive) return false
        if (contouredGround != other.contouredGround) return false
        if (delayShading != other.delayShading) return false
        if (offsetMultiplier != other.offsetMultiplier) return false
        if (brightness != other.brightness) return false
        // options is never null. Its elements are compared with equals, so null slots match only
        // null slots.
        if (!options.contentEquals(other.options)) return false
        if (contrast != other.contrast) return false
        if (!originalColours.contentEquals(other.originalColours)) return false
        if (!modifiedColours.contentEquals(other.modifiedColours)) return false
        if (!originalTextureColours.contentEquals(other.originalTextureColours)) return false
        if (!modifiedTextureColours.contentEquals(other.modifiedTextureColours)) return false
        if (!recolourPalette.contentEquals(other.recolourPalette)) return false
        if (mirrored != other.mirrored) return false
        if (castsShadow != other.castsShadow) return false
        if (modelSizeX != other.modelSizeX) return false
        if (modelSizeZ != other.modelSizeZ) return false
        if (modelSizeY != other.modelSizeY) return false
        if (blockFlag != other.blockFlag) return false
        if (offsetX != other.offsetX) return false
        if (offsetZ != other.offsetZ) return false
        if (offsetY != other.offsetY) return false
        if (blocksLand != other.blocksLand) return false
        if (ignoreOnRoute != other.ignoreOnRoute) return false
        if (supportItems != other.supportItems) return false
        if (ambientSoundId != other.ambientSoundId) return false
        if (ambientSoundMinDelay != other.ambientSoundMinDelay) return false
        if (ambientSoundMaxDelay != other.ambientSoundMaxDelay) return false
        if (animationId != other.animationId) return false
        if (!alternateModelIds.contentEquals(other.alternateModelIds)) return false
        if (configId != other.configId) return false
        if (hideMinimap != other.hideMinimap) return false
        if (isSolidFlag != other.isSolidFlag) return false
        if (animateImmediately != other.animateImmediately) return false
        if (isInteractable != other.isInteractable) return false
        if (blocksProjectile != other.blocksProjectile) return false
        if (isMembers != other.isMembers) return false
        if (adjustMapSceneRotation != other.adjustMapSceneRotation) return false
        if (hasAnimation != other.hasAnimation) return false
        if (animationFrameCount != other.animationFrameCount) return false
        if (animationDuration != other.animationDuration) return false
        if (unknownAnimationField != other.unknownAnimationField) return false
        if (unknownField1 != other.unknownField1) return false
        if (mapSceneRotation != other.mapSceneRotation) return false
        if (mapSceneId != other.mapSceneId) return false
        if (cullingType != other.cullingType) return false
        if (brightnessOverride != other.brightnessOverride) return false
        if (invertMapScene != other.invertMapScene) return false
        if (!animations.contentEquals(other.animations)) return false
        if (!percents.contentEquals(other.percents)) return false
        if (mapDefinitionId != other.mapDefinitionId) return false
        if (!transformVarbitIds.contentEquals(other.transformVarbitIds)) return false
        if (ambientSoundVolume != other.ambientSoundVolume) return false
        if (ambientSoundPitch != other.ambientSoundPitch) return false
        if (ambientSoundRadius != other.ambientSoundRadius) return false
        if (ambientSoundEffectType != other.ambientSoundEffectType) return false
        if (unknownInt1 != other.unknownInt1) return false
        if (unknownInt2 != other.unknownInt2) return false
        if (unknownInt3 != other.unknownInt3) return false
        if (unknownInt4 != other.unknownInt4) return false
        if (aBoolean2961 != other.aBoolean2961) return false
        if (aBoolean2993 != other.aBoolean2993) return false
        if (mapSceneBrightness != other.mapSceneBrightness) return false
        if (unknownInt5 != other.unknownInt5) return false
        if (modelBrightness != other.modelBrightness) return false
        if (modelShadow != other.modelShadow) return false
        if (isWalkable != other.isWalkable) return false
        if (unknownInt6 != other.unknownInt6) return false
        // HashMap equality compares entries by key and value equals. Any array stored as a value
        // inside params is therefore still compared by reference.
        if (params != other.params) return false
        // extras defaults to an empty map, not null. An empty map equals any other empty map, but
        // it does not equal a null value.
        if (extras != other.extras) return false
        if (varbit != other.varbit) return false
        if (varp != other.varp) return false
        // transforms is compared by content, like the other array fields.
        if (!transforms.contentEquals(other.transforms)) return false

        return true
    }

    // Folds every field that equals compares into one Int, multiplying by 31 before each addition.
    // Objects that are equal therefore hash to the same value. Any overflow wraps around silently
    // under Int arithmetic.
    override fun hashCode(): Int {
        var result = id
        // A null array adds 0. For example, id 7 with a null modelIds gives 31 * 7 + 0 = 217 after
        // this step.
        result = 31 * result + (modelIds?.contentHashCode() ?: 0)
        result = 31 * result + (modelTypes?.contentHashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + sizeX
        result = 31 * result + sizeY
        result = 31 * result + blocksSky.hashCode()
        result = 31 * result + solid
        result = 31 * result + interactive
        // Int.plus(Byte) widens the byte to an Int with its sign kept, so a negative
        // contouredGround lowers the result.
        result = 31 * result + contouredGround
        result = 31 * result + delayShading.hashCode()
        result = 31 * result + offsetMultiplier
        result = 31 * result + brightness
        // options is non-null, so it needs no elvis fallback, unlike the nullable arrays.
        result = 31 * result + options.contentHashCode()
        result = 31 * result + contrast
        result = 31 * result + (originalColours?.contentHashCode() ?: 0)
        result = 31 * result + (modifiedColours?.contentHashCode() ?: 0)
        result = 31 * result + (originalTextureColours?.contentHashCode() ?: 0)
        result = 31 * result + (modifiedTextureColours?.contentHashCode() ?: 0)
        result = 31 * result + (recolourPalette?.contentHashCode() ?: 0)
        result = 31 * result + mirrored.hashCode()
        result = 31 * result + castsShadow.hashCode()
        result = 31 * result + modelSizeX
        result = 31 * result + modelSizeZ
        result = 31 * result + modelSizeY
        result = 31 * result + blockFlag
        result = 31 * result + offsetX
        result = 31 * result + offsetZ
        result = 31 * result + offsetY
        result = 31 * result + blocksLand.hashCode()
        result = 31 * result + ignoreOnRoute.hashCode()
        result = 31 * result + supportItems
        result = 31 * result + ambientSoundId
        result = 31 * result + ambientSoundMinDelay
        result = 31 * result + ambientSoundMaxDelay
        result = 31 * result + animationId
        result = 31 * result + (alternateModelIds?.contentHashCode() ?: 0)
        result = 31 * result + configId
        result = 31 * result + hideMinimap.hashCode()
        result = 31 * result + isSolidFlag.hashCode()
        result = 31 * result + animateImmediately.hashCode()
        result = 31 * result + isInteractable.hashCode()
        result = 31 * result + blocksProjectile.hashCode()
        result = 31 * result + isMembers.hashCode()
        result = 31 * result + adjustMapSceneRotation.hashCode()
        result = 31 * result + hasAnimation.hashCode()
        result = 31 * result + animationFrameCount
        result = 31 * result + animationDuration
        result = 31 * result + unknownAnimationField
        result = 31 * result + unknownField1
        result = 31 * result + mapSceneRotation
        result = 31 * result + mapSceneId
        result = 31 * result + cullingType
        result = 31 * result + brightnessOverride
        result = 31 * result + invertMapScene.hashCode()
        result = 31 * result + (animations?.contentHashCode() ?: 0)
        result = 31 * result + (percents?.contentHashCode() ?: 0)
        result = 31 * result + mapDefinitionId
        result = 31 * result + (transformVarbitIds?.contentHashCode() ?: 0)
        // The four sound bytes are added sign-extended, as with contouredGround.
        result = 31 * result + ambientSoundVolume
        result = 31 * result + ambientSoundPitch
        result = 31 * result + ambientSoundRadius
        result = 31 * result + ambientSoundEffectType
        result = 31 * result + unknownInt1
        result = 31 * result + unknownInt2
        result = 31 * result + unknownInt3
        result = 31 * result + unknownInt4
        result = 31 * result + aBoolean2961.hashCode()
        result = 31 * result + aBoolean2993.hashCode()
        result = 31 * result + mapSceneBrightness
        result = 31 * result + unknownInt5
        result = 31 * result + modelBrightness
        result = 31 * result + modelShadow
        result = 31 * result + isWalkable.hashCode()
        result = 31 * result + unknownInt6
        // Uses the map's own hashCode, which sums the hashes of its entries. Array values inside
        // contribute their identity hash, which matches how equals treats them.
        result = 31 * result + (params?.hashCode() ?: 0)
        result = 31 * result + (extras?.hashCode() ?: 0)
        result = 31 * result + varbit
        result = 31 * result + varp
        // transforms is the last field folded in. A null value adds 0, the same as an empty
        // contribution.
        result = 31 * result + (transforms?.contentHashCode() ?: 0)
        return result
    }

    // Lists every property as name=value in declaration order. Arrays are printed through
    // contentToString, which gives their elements, or "null" for a null array, in place of the
    // identity string that arrays print by default. The params and extras maps are printed with
    // their own toString.
    override fun toString(): String {
        return "ObjectDefinition(id=$id, modelIds=${modelIds.contentToString()}, modelTypes=${modelTypes.contentToString()}, name=$name, sizeX=$sizeX, sizeY=$sizeY, blocksSky=$blocksSky, solid=$solid, interactive=$interactive, contouredGround=$contouredGround, delayShading=$delayShading, offsetMultiplier=$offsetMultiplier, brightness=$brightness, options=${options.contentToString()}, contrast=$contrast, originalColours=${originalColours.contentToString()}, modifiedColours=${modifiedColours.contentToString()}, originalTextureColours=${originalTextureColours.contentToString()}, modifiedTextureColours=${modifiedTextureColours.contentToString()}, recolourPalette=${recolourPalette.contentToString()}, mirrored=$mirrored, castsShadow=$castsShadow, modelSizeX=$modelSizeX, modelSizeZ=$modelSizeZ, modelSizeY=$modelSizeY, blockFlag=$blockFlag, offsetX=$offsetX, offsetZ=$offsetZ, offsetY=$offsetY, blocksLand=$blocksLand, ignoreOnRoute=$ignoreOnRoute, supportItems=$supportItems, ambientSoundId=$ambientSoundId, ambientSoundMinDelay=$ambientSoundMinDelay, ambientSoundMaxDelay=$ambientSoundMaxDelay, animationId=$animationId, alternateModelIds=${alternateModelIds.contentToString()}, configId=$configId, hideMinimap=$hideMinimap, isSolidFlag=$isSolidFlag, animateImmediately=$animateImmediately, isInteractable=$isInteractable, blocksProjectile=$blocksProjectile, isMembers=$isMembers, adjustMapSceneRotation=$adjustMapSceneRotation, hasAnimation=$hasAnimation, animationFrameCount=$animationFrameCount, animationDuration=$animationDuration, unknownAnimationField=$unknownAnimationField, unknownField1=$unknownField1, mapSceneRotation=$mapSceneRotation, mapSceneId=$mapSceneId, cullingType=$cullingType, brightnessOverride=$brightnessOverride, invertMapScene=$invertMapScene, animations=${animations.contentToString()}, percents=${percents.contentToString()}, mapDefinitionId=$mapDefinitionId, transformVarbitIds=${transformVarbitIds.contentToString()}, ambientSoundVolume=$ambientSoundVolume, ambientSoundPitch=$ambientSoundPitch, ambientSoundRadius=$ambientSoundRadius, ambientSoundEffectType=$ambientSoundEffectType, unknownInt1=$unknownInt1, unknownInt2=$unknownInt2, unknownInt3=$unknownInt3, unknownInt4=$unknownInt4, aBoolean2961=$aBoolean2961, aBoolean2993=$aBoolean2993, mapSceneBrightness=$mapSceneBrightness, unknownInt5=$unknownInt5, modelBrightness=$modelBrightness, modelShadow=$modelShadow, isWalkable=$isWalkable, unknownInt6=$unknownInt6, params=$params, extras=$extras, varbit=$varbit, varp=$varp, transforms=${transforms.contentToString()})"
    }
}
