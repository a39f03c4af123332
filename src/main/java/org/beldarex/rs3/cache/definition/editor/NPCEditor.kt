/*
 * Configures DefinitionEditor for NPCs, whose ids split into archive id ushr 7 and the low 7 bits
 * as the file. Most form rows are copied by reflection. Transforms, colours, params and extras are
 * handled in fillFields and saveFields. Params and extras are two Key/Value tables, split
 * vertically and cleared and refilled on each selection. On save, params keep only numeric keys,
 * while extras keep every non-empty key as text.
 */
package org.beldarex.rs3.cache.definition.editor

import javax.swing.JSplitPane
import javax.swing.table.TableModel
import org.beldarex.rs3.app.util.StringUtilsOptionsToStringClosure
import org.beldarex.rs3.cache.definition.data.NPCDefinition
import org.beldarex.rs3.cache.definition.encoder.NPCEncoder
import org.beldarex.rs3.core.buffer.write.BufferWriter

/**
 * NPCs of index 18, 128 to an archive.
 */
class NPCEditor(
    npcs: MutableList<NPCDefinition>,
    onUpdate: (NPCDefinition) -> Unit
) : DefinitionEditor<NPCDefinition>(
    "NPC", 18, 7, npcs, NPCDefinition::class.java, NPCEditorNPCListModelClosure, NPCEditorNPCListRendererClosure(), onUpdate
) {
    /**
     * Both tables have Key and Value columns.
     */
    private val paramsModel = NPCEditorParamsTableModelClosure(arrayOf("Key", "Value"))
    private val extrasModel = NPCEditorExtrasTableModelClosure(arrayOf("Key", "Value"))

    init {
        // Called here so that both table models already exist when createContent builds the Params
        // & Extras tab.
        createContent()
    }

    override fun Form.definitionTab() {
        wide("Name", "name")
        wide("Model IDs", "modelIds")
        wide("Options", "options")
        numbers("Size" to "size", "Combat level" to "combat", "Head icon" to "headIcon",
            "Main option index" to "mainOptionIndex", "Walk mask" to "walkMask",
            "Respawn direction" to "respawnDirection", "Render emote" to "renderEmote")
        // Every key in these checks calls must name a boolean property of NPCDefinition.
        checks("Draw minimap dot", "drawMinimapDot", "Clickable", "clickable")
        checks("Slow walk", "slowWalk", "Animate idle", "animateIdle")
        checks("Priority render", "priorityRender", "Vorbis", "vorbis")
        checks("Visible priority", "visiblePriority", "Invisible priority", "invisiblePriority")
        wide("Dialogue models", "dialogueModels")
        wide("Campaigns", "campaigns")
        title("Varbit transforms")
        numbers("Varbit" to "varbit", "Varp" to "varp")
        // The text is saved through the reflective path, parsed as an int array.
        wide("Transforms", "transforms")
        title("Appearance")
        numbers("Scale XY" to "scaleXY", "Scale Z" to "scaleZ", "Rotation" to "rotation",
            "Light modifier" to "lightModifier", "Shadow modifier" to "shadowModifier",
            "Primary shadow colour" to "primaryShadowColour", "Secondary shadow colour" to "secondaryShadowColour",
            "Primary shadow modifier" to "primaryShadowModifier", "Secondary shadow modifier" to "secondaryShadowModifier",
            "Hue" to "hue", "Saturation" to "saturation", "Lightness" to "lightness", "Opacity" to "opacity",
            "Hitbar sprite" to "hitbarSprite", "Height" to "height", "Sprite ID" to "spriteId",
            "Army icon" to "armyIcon", "Map function" to "mapFunction")
        wide("Changed colors", "changedColours")
        wide("Changed texture colors", "changedTextureColours")
        wide("Recolour palette", "recolourPalette")
        title("Sounds and cursors")
        numbers("Idle sound" to "idleSound", "Crawl sound" to "crawlSound", "Walk sound" to "walkSound",
            "Run sound" to "runSound", "Sound distance" to "soundDistance", "Ambient sound volume" to "ambientSoundVolume",
            "Primary cursor op" to "primaryCursorOp", "Primary cursor" to "primaryCursor",
            "Secondary cursor op" to "secondaryCursorOp", "Secondary cursor" to "secondaryCursor",
            "Attack cursor" to "attackCursor")
        title("Unknown")
        // These fields have no known meaning and are edited as plain numbers.
        numbers("anInt2803" to "anInt2803", "anInt2844" to "anInt2844", "anInt2852" to "anInt2852",
            "anInt2831" to "anInt2831", "anInt2862" to "anInt2862")
    }

    override fun paramsExtrasTab() = JSplitPane(
        JSplitPane.VERTICAL_SPLIT,
        tablePanel("Params", paramsModel, { paramsModel.addRow(arrayOf("", "")) }, paramsModel::removeRow,
            ::NPCEditorShowExampleScriptsDialogTableModelClosure),
        tablePanel("Extras", extrasModel, { extrasModel.addRow(arrayOf("", "")) }, extrasModel::removeRow)
    ).apply { resizeWeight = 0.5 }

    override fun fillFields(def: NPCDefinition) {
        // -1 stands for no transform here, and intArrayToString would leave it out.
        fields.getValue("transforms").text = def.transforms?.joinToString(",", "[", "]") ?: "[]"
        fields.getValue("changedColours").text = def.getChangedModelColors()
        fields.getValue("changedTextureColours").text = def.getChangedTextureColors()
        // Setting rowCount to 0 clears the rows left from the previously selected NPC.
        paramsModel.rowCount = 0
        // Keys and values are shown as text.
        def.params?.forEach { (key, value) -> paramsModel.addRow(arrayOf(key.toString(), value.toString())) }
        extrasModel.rowCount = 0
        def.extras?.forEach { (key, value) -> extrasModel.addRow(arrayOf(key, value.toString())) }
    }

    override fun saveFields(def: NPCDefinition) {
        def.setChangedModelColors(fields.getValue("changedColours").text)
        def.setChangedTextureColors(fields.getValue("changedTextureColours").text)
        // Rows whose key is not a number are dropped; numeric values are kept as Ints.
        def.params = rows(paramsModel).mapNotNull { (key, value) ->
            key.toLongOrNull()?.let { it to (value.toIntOrNull() ?: value) }
        }.toMap(HashMap<Long, Any>()).takeIf { it.isNotEmpty() }
        // Values stay as strings and the last duplicate key wins; unlike params, an empty table
        // gives an empty map, not null.
        def.extras = rows(extrasModel).filter { it.first.isNotEmpty() }.toMap()
    }

    private fun rows(model: TableModel) = (0 until model.rowCount).map { row ->
        model.getValueAt(row, 0).toString().trim() to model.getValueAt(row, 1).toString().trim()
    }

    /**
     * A fresh NPCDefinition is passed as the third argument to NPCEncoder.write.
     */
    override fun encode(writer: BufferWriter, def: NPCDefinition) = NPCEncoder.write(writer, def, NPCDefinition())

    /**
     * The four closures format strings, bytes, params entries and extras entries for fieldText.
     */
    override fun getFieldValueAsString(def: NPCDefinition, field: String) = fieldText(
        def, field, StringUtilsOptionsToStringClosure, NPCEditorGetFieldValueAsStringByteArrayToStringClosure,
        NPCEditorGetFieldValueAsStringParamsClosure, NPCEditorGetFieldValueAsStringExtrasClosure
    )
}
