/*
 * Configures DefinitionEditor for items, whose ids split into archive id ushr 8 and the low 8 bits
 * as the file. Most form rows are copied by reflection. Changed colours, stack lists and params go
 * through fillFields and saveFields, which run after the reflective copy in each direction. Params
 * live in a MapTableModel that is reloaded on each selection, and are written back as a Long-keyed
 * map. Encoding hands the definition, with a newly created ItemDefinition as the third argument,
 * to ItemEncoder.
 */
package org.beldarex.rs3.cache.definition.editor

import org.beldarex.rs3.app.menu.components.MapTableModel
import org.beldarex.rs3.cache.definition.data.ItemDefinition
import org.beldarex.rs3.cache.definition.encoder.ItemEncoder
import org.beldarex.rs3.core.buffer.write.BufferWriter

/**
 * Items of index 19, 256 to an archive.
 */
class ItemEditor(
    items: MutableList<ItemDefinition>,
    onUpdate: (ItemDefinition) -> Unit
) : DefinitionEditor<ItemDefinition>(
    "Item", 19, 8, items, ItemDefinition::class.java, ItemEditorItemListModelClosure, ItemEditorItemListRendererClosure(), onUpdate
) {
    /**
     * Starts empty and is refilled by fillFields on each selection.
     */
    private val paramsModel = MapTableModel(mutableListOf())

    init {
        // Called here so that paramsModel already exists when createContent builds the Params tab.
        createContent()
    }

    override fun Form.definitionTab() {
        wide("Name", "name")
        wide("Options", "options")
        wide("Floor options", "floorOptions")
        // Each key is a text field; on save an Int property is parsed from its text.
        numbers("Model ID" to "modelId", "Cost" to "cost", "Stackable" to "stackable",
            "Multi stack size" to "multiStackSize", "Team" to "team", "Dummy item" to "dummyItem",
            "Pick size shift" to "pickSizeShift")
        // Both keys must name boolean properties of ItemDefinition.
        checks("Members", "members", "Exchangeable", "exchangeable")
        wide("Campaigns", "campaigns")
        title("Sprite")
        numbers("Scale" to "spriteScale", "Pitch" to "spritePitch", "Camera roll" to "spriteCameraRoll",
            "Camera yaw" to "spriteCameraYaw", "Translate X" to "spriteTranslateX", "Translate Y" to "spriteTranslateY")
        title("Worn models")
        numbers("Primary male" to "primaryMaleModel", "Secondary male" to "secondaryMaleModel",
            "Tertiary male" to "tertiaryMaleModel", "Primary female" to "primaryFemaleModel",
            "Secondary female" to "secondaryFemaleModel", "Tertiary female" to "tertiaryFemaleModel",
            "Primary male head" to "primaryMaleDialogueHead", "Secondary male head" to "secondaryMaleDialogueHead",
            "Primary female head" to "primaryFemaleDialogueHead", "Secondary female head" to "secondaryFemaleDialogueHead",
            "Male wield X" to "maleWieldX", "Male wield Y" to "maleWieldY", "Male wield Z" to "maleWieldZ",
            "Female wield X" to "femaleWieldX", "Female wield Y" to "femaleWieldY", "Female wield Z" to "femaleWieldZ")
        title("Colours")
        // Filled and saved through the definition's colour accessors in fillFields and saveFields.
        wide("Changed colors", "changedColours")
        wide("Changed texture colors", "changedTextureColours")
        wide("Recolour palette", "recolourPalette")
        title("Notes, lending and stacks")
        numbers("Note ID" to "noteId", "Noted template ID" to "notedTemplateId", "Lend ID" to "lendId",
            "Lend template ID" to "lendTemplateId", "Single note ID" to "singleNoteId",
            "Single note template ID" to "singleNoteTemplateId")
        wide("Stack IDs", "stackIds")
        wide("Stack amounts", "stackAmounts")
        title("On the floor")
        numbers("Floor scale X" to "floorScaleX", "Floor scale Y" to "floorScaleY", "Floor scale Z" to "floorScaleZ",
            "Ambience" to "ambience", "Diffusion" to "diffusion")
        title("Cursors")
        numbers("Primary cursor opcode" to "primaryCursorOpcode", "Primary cursor" to "primaryCursor",
            "Secondary cursor opcode" to "secondaryCursorOpcode", "Secondary cursor" to "secondaryCursor",
            "Primary interface cursor opcode" to "primaryInterfaceCursorOpcode",
            "Primary interface cursor" to "primaryInterfaceCursor",
            "Secondary interface cursor opcode" to "secondaryInterfaceCursorOpcode",
            "Secondary interface cursor" to "secondaryInterfaceCursor")
    }

    override fun paramsExtrasTab() = tablePanel(
        "Params", paramsModel, paramsModel::addRow, paramsModel::removeRow, ::ItemEditorShowExampleScriptsDialogTableModelClosure
    )

    override fun fillFields(def: ItemDefinition) {
        // Runs after the reflective fill, so this text replaces whatever it wrote for the key.
        fields.getValue("changedColours").text = def.getChangedModelColors()
        fields.getValue("changedTextureColours").text = def.getChangedTextureColors()
        // Long keys become Int for the table, and toInt keeps only the low 32 bits, so a key
        // beyond the Int range changes.
        paramsModel.setData(def.params.orEmpty().map { (key, value) -> key.toInt() to value })
    }

    override fun saveFields(def: ItemDefinition) {
        def.setChangedModelColors(fields.getValue("changedColours").text)
        def.setChangedTextureColors(fields.getValue("changedTextureColours").text)
        // ItemEncoder writes stacks only when both lists are set, ten slots each: a missing or
        // shorter list is padded with zeros.
        if (def.stackIds != null || def.stackAmounts != null) {
            // copyOf(10) also cuts a longer list to 10 entries, for example [995, 996] becomes
            // 995, 996 and eight zeros; when both lists are null, nothing changes.
            def.stackIds = (def.stackIds ?: IntArray(0)).copyOf(10)
            def.stackAmounts = (def.stackAmounts ?: IntArray(0)).copyOf(10)
        }
        // An empty table stores null rather than an empty map.
        def.params = paramsModel.toMap().mapKeysTo(HashMap()) { it.key.toLong() }.takeIf { it.isNotEmpty() }
    }

    /**
     * A fresh ItemDefinition is passed as the third argument to ItemEncoder.write.
     */
    override fun encode(writer: BufferWriter, def: ItemDefinition) = ItemEncoder.write(writer, def, ItemDefinition())

    /**
     * The four closures format strings, bytes, params entries and extras entries for fieldText.
     */
    override fun getFieldValueAsString(def: ItemDefinition, field: String) = fieldText(
        def, field, ItemEditorSelectExportFieldClosure, ItemEditorSelectExportFieldByteArrayToStringClosure,
        ItemEditorSelectExportFieldParamsClosure, ItemEditorSelectExportFieldExtrasClosure
    )
}
