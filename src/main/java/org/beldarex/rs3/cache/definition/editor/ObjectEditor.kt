/*
 * Provides a Swing window for browsing, adding, cloning, deleting and editing object definitions
 * held in a shared mutable list, and for writing edited definitions back to the cache library.
 * Selecting an entry in the searchable left list sets currentScenery and copies its values into
 * the text fields, checkboxes and the params and extras tables. Save copies those widgets back
 * into the same definition, encodes it and puts it into the library, and only after a successful
 * write calls onUpdate. The fields and bools maps are keyed by definition property names, and
 * definitionTab, fillFields and saveFields must agree on those keys. Checkbox keys must also match
 * declared fields, because they are read and written by reflection. The params tab is attached
 * only after the right panel exists, so the constructor's call order matters.
 */
package org.beldarex.rs3.cache.definition.editor

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.lang.reflect.Field
import java.util.HashMap
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.WindowConstants
import javax.swing.table.DefaultTableModel
import org.beldarex.rs3.app.Main
import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.menu.components.VirtualListModel
import org.beldarex.rs3.app.menu.components.setupLiveSearchField
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.app.util.StringUtils
import org.beldarex.rs3.app.util.SwingUtils
import org.beldarex.rs3.cache.cache
import org.beldarex.rs3.cache.definition.data.ObjectDefinition
import org.beldarex.rs3.cache.definition.decoder.ObjectDecoder
import org.beldarex.rs3.cache.definition.encoder.ObjectEncoder
import org.beldarex.rs3.core.buffer.write.BufferWriter
import org.beldarex.rs3.feature.ModelExporter
import org.beldarex.rs3.feature.ModelPacker

/**
 * Takes the list it edits by reference. Remove deletes from objects directly, and Add and
 * getNewObjectId read ids from it. onUpdate is called only after a Save whose cache write returned
 * true.
 */
class ObjectEditor(
    private val objects: MutableList<ObjectDefinition>,
    private val onUpdate: (ObjectDefinition) -> Unit
) : JFrame() {
    /**
     * Wraps objects for the JList and the live search. addItem, removeItem, indexOf and refresh go
     * through this model rather than through the raw list.
     */
    var objectListModel: VirtualListModel<ObjectDefinition> = VirtualListModel(objects, ObjectEditorObjectListModelClosure)

    private var objectList = JList(objectListModel)
    /**
     * Text fields keyed by ObjectDefinition property name, registered by
     * SwingUtils.addFieldFullWidth in definitionTab. If a key is missing here, the ?. lookups in
     * fillFields and saveFields silently skip that property.
     */
    private val fields = HashMap<String, JTextField>()
    /**
     * Checkboxes keyed by the declared field name each one mirrors. fillFields and saveFields read
     * and write those fields through reflection.
     */
    private val bools = HashMap<String, JCheckBox>()
    private val paramsTableModel = DefaultTableModel(arrayOf("Key", "Value"), 0)
    private val paramsTable = JTable(paramsTableModel)
    private val extrasTableModel = DefaultTableModel(arrayOf("Key", "Value"), 0)
    private val extrasTable = JTable(extrasTableModel)
    /**
     * The definition being edited, shared by the selection listener, Save and Remove. It becomes
     * null when the list selection is cleared or the object is removed. While it is null, Save and
     * Remove do nothing.
     */
    private var currentScenery: ObjectDefinition? = null
    
    init {
        title = "Objects configuration"
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        setSize(1024, 768)
        setLocationRelativeTo(null)
        layout = BorderLayout()
        WindowManager.register(this)

        val leftPanel = createLeftPanel()
        val rightPanel = createRightPanel().apply {
            border = BorderFactory.createTitledBorder("Fields")
        }
        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel).apply {
            dividerSize = 8
            isOneTouchExpandable = true
            // On resize, the left pane takes 20% of any extra width. The divider starts 320 px
            // from the left edge.
            resizeWeight = 0.2
            dividerLocation = 320
        }
        add(splitPane, BorderLayout.CENTER)

        // Relies on createRightPanel adding the tabbed pane as its first child, so component 0 is
        // the JTabbedPane. Adding another component before it would make this cast fail.
        createParamsExtrasTab(rightPanel.getComponent(0) as JTabbedPane)
        loadList()
    }


    /**
     * Returns the decoder's current definition count for the open cache, or one past the largest
     * id in the list when that is higher, so objects added since the last save keep their ids; the
     * cache must already be loaded or the non-null assertion throws.
     */
    fun getNewObjectId(): Int {
        val highIds = ObjectDecoder.INSTANCE.getObjectDefinitionsSize(cache!!)
        // Example: if the decoder reports 5000 definitions and the list's highest id is 5003, the
        // result is 5004. With an empty list the second operand is 0, so the decoder count wins
        // unless it is negative.
        return maxOf(highIds, (objects.maxOfOrNull { it.id } ?: -1) + 1)
    }

    private fun createLeftPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Objects list")
            preferredSize = Dimension(250, 600)
            val searchField = JTextField().apply {
                with(SwingUtils) { setTextPrompt("Search by name or id...") }
            }
            add(searchField, BorderLayout.NORTH)

            objectList.cellRenderer = ObjectEditorCreateLeftPanelClosure()
            objectList.selectionMode = ListSelectionModel.SINGLE_SELECTION
            // Reacts only to the final event of a selection change. Clearing the selection nulls
            // currentScenery but leaves the last object's values showing in the fields.
            objectList.addListSelectionListener { e ->
                if (!e.valueIsAdjusting) {
                    currentScenery = objectList.selectedValue
                    currentScenery?.let { fillFields(it) }
                }
            }

            // Ties the search text to objectListModel. The positions Add and Clone look up with
            // indexOf are therefore positions in the model as it currently stands.
            setupLiveSearchField(searchField, objectListModel)
            add(JScrollPane(objectList).apply {
                verticalScrollBar.unitIncrement = 100
            }, BorderLayout.CENTER)
            add(createLeftButtonsPanel(), BorderLayout.SOUTH)
        }
    }

    private fun createLeftButtonsPanel(): JPanel {
        return JPanel(FlowLayout()).apply {
            add(JButton("Add").apply {
                addActionListener {
                    // The new id is one past the list's highest id, or 1 for an empty list; ids up
                    // to 812 give 813. Unlike Clone, this does not consult the decoder's count.
                    // Nothing is written to the cache until Save.
                    val maxId = (objects.maxOfOrNull { it.id } ?: 0) + 1
                    val def = ObjectDefinition().apply {
                        id = maxId
                    }
                    objectListModel.addItem(def)
                    val visibleIndex = objectListModel.indexOf(def)
                    // A negative index means the model does not report the new item, so the
                    // selection is left unchanged.
                    if (visibleIndex >= 0) {
                        objectList.setSelectedIndex(visibleIndex)
                        objectList.ensureIndexIsVisible(visibleIndex)
                    }
                }
            })
                add(JButton("Remove").apply {
                toolTipText = "Remove the object reference from the cache"
                addActionListener {
                    currentScenery?.let { def ->
                        val confirm = JOptionPane.showConfirmDialog(this@ObjectEditor, "Delete object ${def.id}?", "Confirm", JOptionPane.YES_NO_OPTION)
                        if (confirm == JOptionPane.YES_OPTION) {
                            // Removes the definition from both the backing list and the model. It
                            // then clears currentScenery so Save cannot act on the deleted
                            // definition.
                            objects.remove(def)
                            objectListModel.removeItem(def)
                            currentScenery = null
                            // The id is split into its high part and its low eight bits; id 4660
                            // (0x1234) gives 18 and 52. writeObjectToCache uses the same index and
                            // the same split, so this deletes the entry that Save writes.
                            EditorConsts.library.remove(16, def.id ushr 8, def.id and 0xFF)
                            EditorConsts.library.update()
                        }
                    }
                }
            })
                add(JButton("Clone").apply {
                toolTipText = "Clone selected object definition"
                addActionListener {
                    // Does nothing when no row is selected. It clones the list selection rather
                    // than currentScenery.
                    val selected = objectList.selectedValue ?: return@addActionListener
                    val cloned = selected.clone() as ObjectDefinition
                    // The clone's id comes from the decoder's definition count, or from the list
                    // when that holds higher ids, so two clones never share an id.
                    cloned.id = getNewObjectId()
                    objectListModel.addItem(cloned)
                    val visibleIndex = objectListModel.indexOf(cloned)
                    if (visibleIndex >= 0) {
                        objectList.setSelectedIndex(visibleIndex)
                        objectList.ensureIndexIsVisible(visibleIndex)
                    }
                    // The confirmation message appears only when a cache is open and its update()
                    // returns true. The clone stays in the list either way.
                    cache?.let {
                        if(it.update()) {
                            JOptionPane.showMessageDialog(this@ObjectEditor, "OBJECT ID: ${selected.id} duplicated with new ID: ${cloned.id}")
                            println("OBJECT ID: ${selected.id} duplicated with new ID: ${cloned.id}")
                        }
                    }
                }
            })
        }
    }

    private fun createRightPanel(): JPanel {
        val jTabbedPane = JTabbedPane().apply {
            addTab("Definitions", JScrollPane(definitionTab()).apply {
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBar.unitIncrement = 18
            })
        }

        val jPanel = JPanel(FlowLayout(FlowLayout.CENTER, 5, 5)).apply {
            add(JButton("Save").apply {
                toolTipText = "Save object definition to cache"
                addActionListener {
                    currentScenery?.let { def ->
                        if (!saveFields(def)) return@let
                        onUpdate(def)
                        EditorConsts.library.update()
                        refreshObjectList()
                        JOptionPane.showMessageDialog(this@ObjectEditor, "Saved object ${def.id} - ${def.name}")
                    }
                }
            })

            val library = EditorConsts.library

            val addModelButton = JButton("Add model").apply {
                toolTipText = "Upload dat/gz models to cache"
                addActionListener {
                    // ModelPacker and ModelExporter receive only the library's path; the selected
                    // definition is not passed to them.
                    ModelPacker(library.path).isVisible = true
                }
            }
            add(addModelButton)

            val dumpModelButton = JButton("Dump model").apply {
                toolTipText = "Save models as dat/gz files"
                addActionListener {
                    ModelExporter(library.path).isVisible = true
                }
            }
            add(dumpModelButton)
        }

        return JPanel(BorderLayout()).apply {
            add(jTabbedPane, BorderLayout.CENTER)   // Tabła z "Definitions"
            add(jPanel, BorderLayout.SOUTH)         // panel z przyciskami na dole
        }
    }

    private fun definitionTab(): JPanel {
        val advPanel = JPanel(GridBagLayout())
        val gbc = GridBagConstraints().apply {
            insets = Insets(4, 4, 4, 4)
            anchor = GridBagConstraints.LINE_START
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            gridwidth = 1
        }
        // row advances once per field. The checkbox block consumes exactly one row index through
        // the row() lambda, so the fields after it continue directly below it.
        var row = 0
        SwingUtils.addFieldFullWidth(advPanel, gbc, "ID", "id", row++, fields)
        // ID is shown but cannot be edited, and saveFields never reads it. Within this class an id
        // is assigned only by Add and Clone.
        fields["id"]?.isEnabled = false
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Name", "name", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Model IDs", "modelIds", row++, fields)
        // The label says Object type, but the field binds to modelTypes, which saveFields pads to
        // the number of model ids.
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Object type", "modelTypes", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Options", "options", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Animations", "animations", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Percents", "percents", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Transforms", "transforms", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Config ID", "configId", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Transform varbits", "transformVarbitIds", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Varbit", "varbit", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Varp", "varp", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Changed colors", "changedColours", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Changed texture colors", "changedTextureColours", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Recolour palette", "recolourPalette", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Size X", "sizeX", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Size Y", "sizeY", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Offset X", "offsetX", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Offset Y", "offsetY", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Offset Z", "offsetZ", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Offset multiplier", "offsetMultiplier", row++, fields)
        // Each pair maps a label to the name of a declared boolean field of ObjectDefinition. A
        // key with no such declared field makes getDeclaredField throw when an object is selected
        // or saved.
        listOf(
            "Blocks sky" to "blocksSky",
            "Blocks land" to "blocksLand",
            "IsWalkable" to "isWalkable",
            "IgnoreOnRoute" to "ignoreOnRoute",
            "IsMembers" to "isMembers",
            "Animate immediately" to "animateImmediately",
            "HasAnimation" to "hasAnimation",
            "IsInteractable" to "isInteractable",
            "IsSolid" to "isSolidFlag",
            "Blocks projectile" to "blocksProjectile",
            "Adjust map scene rotation" to "adjustMapSceneRotation",
            "Invert map scene" to "invertMapScene",
            "Hide minimap" to "hideMinimap",
            "Delay shading" to "delayShading",
            "Mirrored" to "mirrored",
            "Casts shadow" to "castsShadow",
            "aBoolean2961" to "aBoolean2961",
            "aBoolean2993" to "aBoolean2993",
        ).addCheckboxesTable(gbc, advPanel, { row++ }, bools::put)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Brightness", "brightness", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Contrast", "contrast", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Model size X", "modelSizeX", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Model size Y", "modelSizeY", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Model size Z", "modelSizeZ", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Block flag", "blockFlag", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Brightness override", "brightnessOverride", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Model brightness", "modelBrightness", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Model shadow", "modelShadow", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Animation ID", "animationId", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Animation frame count", "animationFrameCount", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Animation duration", "animationDuration", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Unknown animation field", "unknownAnimationField", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Alternate model ids", "alternateModelIds", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Map scene ID", "mapSceneId", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Map scene rotation", "mapSceneRotation", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Map scene brightness", "mapSceneBrightness", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "unknownField1", "unknownField1", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Culling type", "cullingType", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Map definition ID", "mapDefinitionId", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Ambient sound ID", "ambientSoundId", row++, fields)
        // Labelled only "delay", this field holds ambientSoundMinDelay.
        SwingUtils.addFieldFullWidth(advPanel, gbc, "delay", "ambientSoundMinDelay", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Ambient sound max delay", "ambientSoundMaxDelay", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Ambient sound volume", "ambientSoundVolume", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Ambient sound pitch", "ambientSoundPitch", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Ambient sound radius", "ambientSoundRadius", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Ambient sound effect type", "ambientSoundEffectType", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Interactive", "interactive", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Solid", "solid", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Support Items", "supportItems", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "Contoured ground", "contouredGround", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "UnknownInt1", "unknownInt1", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "UnknownInt2", "unknownInt2", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "UnknownInt3", "unknownInt3", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "UnknownInt4", "unknownInt4", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "UnknownInt5", "unknownInt5", row++, fields)
        SwingUtils.addFieldFullWidth(advPanel, gbc, "UnknownInt6", "unknownInt6", row++, fields)
        return advPanel
    }

    /**
     * Adds a second tab whose two tables are filled by fillFields and read back by saveFields.
     * Edits made in these tables reach the definition only when Save is pressed.
     */
    private fun createParamsExtrasTab(tabs: JTabbedPane) {
        val panel = JPanel(BorderLayout())
        // Params table
        val paramsSplit = JSplitPane(JSplitPane.VERTICAL_SPLIT)
        val paramsPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Params")
            add(JScrollPane(paramsTable), BorderLayout.CENTER)
            val paramsBtnPanel = JPanel(FlowLayout(FlowLayout.LEFT))
            paramsBtnPanel.add(JButton("Add").apply {
                // New rows start as two empty strings. For params, saveFields drops such a row
                // because its key does not parse as a Long.
                addActionListener { paramsTableModel.addRow(arrayOf("", "")) }
            })
            paramsBtnPanel.add(JButton("Remove").apply {
                addActionListener {
                    val row = paramsTable.selectedRow
                    // Removes only the selected row. With no selection, selectedRow is -1 and
                    // nothing happens.
                    if (row >= 0) paramsTableModel.removeRow(row)
                }
            })
            paramsBtnPanel.add(JButton("Edit").apply {
                addActionListener {
                    val row = paramsTable.selectedRow
                    if (row >= 0) {
                        // showEditDialog returns null on Cancel or a blank key, in which case the
                        // row is left untouched.
                        val dialogResult = showEditDialog(
                            paramsTableModel.getValueAt(row, 0)?.toString() ?: "",
                            paramsTableModel.getValueAt(row, 1)?.toString() ?: ""
                        )
                        if (dialogResult != null) {
                            paramsTableModel.setValueAt(dialogResult.first, row, 0)
                            paramsTableModel.setValueAt(dialogResult.second, row, 1)
                        }
                    } else {
                        JOptionPane.showMessageDialog(this@ObjectEditor, "Select a row to edit.")
                    }
                }
            })
            paramsBtnPanel.add(JButton("Examples").apply {
                toolTipText = "Show useful example scripts values"
                addActionListener {
                    showExampleScriptsDialog()
                }
            })
            add(paramsBtnPanel, BorderLayout.SOUTH)
        }
        // Extras table
        val extrasPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Extras")
            add(JScrollPane(extrasTable), BorderLayout.CENTER)
            val extrasBtnPanel = JPanel(FlowLayout(FlowLayout.LEFT))
            extrasBtnPanel.add(JButton("Add").apply {
                addActionListener { extrasTableModel.addRow(arrayOf("", "")) }
            })
            extrasBtnPanel.add(JButton("Remove").apply {
                addActionListener {
                    val row = extrasTable.selectedRow
                    if (row >= 0) extrasTableModel.removeRow(row)
                }
            })
            extrasBtnPanel.add(JButton("Edit").apply {
                addActionListener {
                    val row = extrasTable.selectedRow
                    if (row >= 0) {
                        val dialogResult = showEditDialog(
                            extrasTableModel.getValueAt(row, 0)?.toString() ?: "",
                            extrasTableModel.getValueAt(row, 1)?.toString() ?: ""
                        )
                        if (dialogResult != null) {
                            extrasTableModel.setValueAt(dialogResult.first, row, 0)
                            extrasTableModel.setValueAt(dialogResult.second, row, 1)
                        }
                    } else {
                        JOptionPane.showMessageDialog(this@ObjectEditor, "Select a row to edit.")
                    }
                }
            })
            add(extrasBtnPanel, BorderLayout.SOUTH)
        }
        paramsSplit.topComponent = paramsPanel
        paramsSplit.bottomComponent = extrasPanel
        // Both tables get an equal share of any extra height.
        paramsSplit.resizeWeight = 0.5

        panel.add(paramsSplit, BorderLayout.CENTER)

        tabs.addTab("Params & Extras", panel)
    }

    /**
     * Rebuilds the model from its source. It is called once, from the constructor; Save only
     * repaints the list.
     */
    private fun loadList() {
        objectListModel.refresh()
    }

    /**
     * Copies every property of def into its widget. Ints are shown as decimal text, and arrays are
     * shown in the formats saveFields parses back. Checkboxes are then set by reflection, and both
     * tables are cleared and refilled.
     */
    private fun fillFields(
        def: ObjectDefinition,
    ) {
        fields["id"]?.text = def.id.toString()
        fields["name"]?.text = def.name
        fields["sizeX"]?.text = def.sizeX.toString()
        fields["sizeY"]?.text = def.sizeY.toString()
        fields["offsetX"]?.text = def.offsetX.toString()
        fields["offsetY"]?.text = def.offsetY.toString()
        fields["offsetZ"]?.text = def.offsetZ.toString()
        fields["offsetMultiplier"]?.text = def.offsetMultiplier.toString()
        fields["brightness"]?.text = def.brightness.toString()
        fields["contrast"]?.text = def.contrast.toString()
        fields["modelSizeX"]?.text = def.modelSizeX.toString()
        fields["modelSizeY"]?.text = def.modelSizeY.toString()
        fields["modelSizeZ"]?.text = def.modelSizeZ.toString()
        fields["blockFlag"]?.text = def.blockFlag.toString()
        fields["brightnessOverride"]?.text = def.brightnessOverride.toString()
        fields["modelBrightness"]?.text = def.modelBrightness.toString()
        fields["modelShadow"]?.text = def.modelShadow.toString()
        fields["animationId"]?.text = def.animationId.toString()
        fields["animationFrameCount"]?.text = def.animationFrameCount.toString()
        fields["animationDuration"]?.text = def.animationDuration.toString()
        fields["unknownAnimationField"]?.text = def.unknownAnimationField.toString()
        fields["mapSceneId"]?.text = def.mapSceneId.toString()
        fields["mapSceneRotation"]?.text = def.mapSceneRotation.toString()
        fields["mapSceneBrightness"]?.text = def.mapSceneBrightness.toString()
        fields["mapDefinitionId"]?.text = def.mapDefinitionId.toString()
        fields["configId"]?.text = def.configId.toString()
        fields["varbit"]?.text = def.varbit.toString()
        fields["varp"]?.text = def.varp.toString()
        fields["ambientSoundId"]?.text = def.ambientSoundId.toString()
        fields["ambientSoundMinDelay"]?.text = def.ambientSoundMinDelay.toString()
        fields["ambientSoundMaxDelay"]?.text = def.ambientSoundMaxDelay.toString()
        fields["ambientSoundVolume"]?.text = def.ambientSoundVolume.toString()
        fields["ambientSoundPitch"]?.text = def.ambientSoundPitch.toString()
        fields["ambientSoundRadius"]?.text = def.ambientSoundRadius.toString()
        fields["ambientSoundEffectType"]?.text = def.ambientSoundEffectType.toString()
        fields["interactive"]?.text = def.interactive.toString()
        fields["solid"]?.text = def.solid.toString()
        fields["supportItems"]?.text = def.supportItems.toString()
        fields["contouredGround"]?.text = def.contouredGround.toString()
        fields["unknownInt1"]?.text = def.unknownInt1.toString()
        fields["unknownInt2"]?.text = def.unknownInt2.toString()
        fields["unknownInt3"]?.text = def.unknownInt3.toString()
        fields["unknownInt4"]?.text = def.unknownInt4.toString()
        fields["unknownInt5"]?.text = def.unknownInt5.toString()
        fields["unknownInt6"]?.text = def.unknownInt6.toString()
        // Model ids are joined with ; and always end with ;, so [100, 200] shows as 100;200; and
        // null shows as a lone ;.
        fields["modelIds"]?.text = (def.modelIds?.joinToString(";") ?: "") + ";"
        // When modelTypes is null, one zero is shown per model id, so two models with no types
        // display 0;0;.
        val modelTypes = def.modelTypes ?: IntArray(def.modelIds?.size ?: 0)
        fields["modelTypes"]?.text = modelTypes.joinToString(";") + ";"
        fields["alternateModelIds"]?.text = StringUtils.intArrayToString(def.alternateModelIds)
        fields["animations"]?.text = StringUtils.intArrayToString(def.animations)
        fields["percents"]?.text = StringUtils.intArrayToString(def.percents)
        // transforms is shown in brackets with commas, e.g. [1,2,-1], and as [] when null. The
        // other int arrays go through StringUtils.intArrayToString instead.
        fields["transforms"]?.text = def.transforms?.joinToString(",", "[", "]") ?: "[]"
        fields["transformVarbitIds"]?.text = StringUtils.intArrayToString(def.transformVarbitIds)
        fields["changedColours"]?.text = def.getChangedModelColors()
        fields["changedTextureColours"]?.text = def.getChangedTextureColors()
        fields["recolourPalette"]?.text = def.recolourPalette?.joinToString(",") ?: ""
        fields["options"]?.text = StringUtils.optionsToString(def.options)
        fields["unknownField1"]?.text = def.unknownField1.toString()
        fields["cullingType"]?.text = def.cullingType.toString()

        bools.forEach { (k, cb) ->
            val field: Field = def.javaClass.getDeclaredField(k)
            field.isAccessible = true
            cb.isSelected = field.getBoolean(def)
        }

        // Rows from the previously selected object are cleared before the new ones are added.
        paramsTableModel.setRowCount(0)
        def.params?.forEach { (k, v) -> paramsTableModel.addRow(arrayOf(k.toString(), v.toString())) }

        extrasTableModel.setRowCount(0)
        // Extras keys and values go into the table as they are, while params are converted to
        // strings first.
        def.extras?.forEach { (k, v) ->
            extrasTableModel.addRow(arrayOf<Any?>(k, v))
        }
    }

    /**
     * Copies every widget back into def in place and returns writeObjectToCache's result. A blank
     * or non-numeric int field keeps the previous value, because toIntOrNull gives null and the
     * elvis falls back to def's own value.
     */
    private fun saveFields(
        def: ObjectDefinition
    ): Boolean {
        def.name = fields["name"]?.text ?: def.name
        def.sizeX = fields["sizeX"]?.text?.toIntOrNull() ?: def.sizeX
        def.sizeY = fields["sizeY"]?.text?.toIntOrNull() ?: def.sizeY
        def.offsetX = fields["offsetX"]?.text?.toIntOrNull() ?: def.offsetX
        def.offsetY = fields["offsetY"]?.text?.toIntOrNull() ?: def.offsetY
        def.offsetZ = fields["offsetZ"]?.text?.toIntOrNull() ?: def.offsetZ
        def.offsetMultiplier = fields["offsetMultiplier"]?.text?.toIntOrNull() ?: def.offsetMultiplier
        def.brightness = fields["brightness"]?.text?.toIntOrNull() ?: def.brightness
        def.contrast = fields["contrast"]?.text?.toIntOrNull() ?: def.contrast
        def.modelSizeX = fields["modelSizeX"]?.text?.toIntOrNull() ?: def.modelSizeX
        def.modelSizeY = fields["modelSizeY"]?.text?.toIntOrNull() ?: def.modelSizeY
        def.modelSizeZ = fields["modelSizeZ"]?.text?.toIntOrNull() ?: def.modelSizeZ
        def.blockFlag = fields["blockFlag"]?.text?.toIntOrNull() ?: def.blockFlag
        def.brightnessOverride = fields["brightnessOverride"]?.text?.toIntOrNull() ?: def.brightnessOverride
        def.modelBrightness = fields["modelBrightness"]?.text?.toIntOrNull() ?: def.modelBrightness
        def.modelShadow = fields["modelShadow"]?.text?.toIntOrNull() ?: def.modelShadow
        def.animationId = fields["animationId"]?.text?.toIntOrNull() ?: def.animationId
        def.animationFrameCount = fields["animationFrameCount"]?.text?.toIntOrNull() ?: def.animationFrameCount
        def.animationDuration = fields["animationDuration"]?.text?.toIntOrNull() ?: def.animationDuration
        def.unknownAnimationField = fields["unknownAnimationField"]?.text?.toIntOrNull() ?: def.unknownAnimationField
        def.mapSceneId = fields["mapSceneId"]?.text?.toIntOrNull() ?: def.mapSceneId
        def.mapSceneRotation = fields["mapSceneRotation"]?.text?.toIntOrNull() ?: def.mapSceneRotation
        def.mapSceneBrightness = fields["mapSceneBrightness"]?.text?.toIntOrNull() ?: def.mapSceneBrightness
        def.mapDefinitionId = fields["mapDefinitionId"]?.text?.toIntOrNull() ?: def.mapDefinitionId
        def.configId = fields["configId"]?.text?.toIntOrNull() ?: def.configId
        def.varbit = fields["varbit"]?.text?.toIntOrNull() ?: def.varbit
        def.varp = fields["varp"]?.text?.toIntOrNull() ?: def.varp
        def.ambientSoundId = fields["ambientSoundId"]?.text?.toIntOrNull() ?: def.ambientSoundId
        def.ambientSoundMinDelay = fields["ambientSoundMinDelay"]?.text?.toIntOrNull() ?: def.ambientSoundMinDelay
        def.ambientSoundMaxDelay = fields["ambientSoundMaxDelay"]?.text?.toIntOrNull() ?: def.ambientSoundMaxDelay
        // These four properties are bytes, so the int is narrowed by toByte. Values outside
        // -128..127 wrap: 200 becomes -56 and 256 becomes 0. contouredGround below is narrowed the
        // same way.
        def.ambientSoundVolume = (fields["ambientSoundVolume"]?.text?.toIntOrNull() ?: def.ambientSoundVolume).toByte()
        def.ambientSoundPitch = (fields["ambientSoundPitch"]?.text?.toIntOrNull() ?: def.ambientSoundPitch).toByte()
        def.ambientSoundRadius = (fields["ambientSoundRadius"]?.text?.toIntOrNull() ?: def.ambientSoundRadius).toByte()
        def.ambientSoundEffectType = (fields["ambientSoundEffectType"]?.text?.toIntOrNull() ?: def.ambientSoundEffectType).toByte()
        def.interactive = fields["interactive"]?.text?.toIntOrNull() ?: def.interactive
        def.solid = fields["solid"]?.text?.toIntOrNull() ?: def.solid
        def.supportItems = fields["supportItems"]?.text?.toIntOrNull() ?: def.supportItems
        def.contouredGround = (fields["contouredGround"]?.text?.toIntOrNull() ?: def.contouredGround).toByte()
        def.unknownInt1 = fields["unknownInt1"]?.text?.toIntOrNull() ?: def.unknownInt1
        def.unknownInt2 = fields["unknownInt2"]?.text?.toIntOrNull() ?: def.unknownInt2
        def.unknownInt3 = fields["unknownInt3"]?.text?.toIntOrNull() ?: def.unknownInt3
        def.unknownInt4 = fields["unknownInt4"]?.text?.toIntOrNull() ?: def.unknownInt4
        def.unknownInt5 = fields["unknownInt5"]?.text?.toIntOrNull() ?: def.unknownInt5
        def.unknownInt6 = fields["unknownInt6"]?.text?.toIntOrNull() ?: def.unknownInt6
        // Empty or unparseable model ids become an empty array here. animations, percents,
        // transforms and transformVarbitIds below take whatever parseIntArray returns, including
        // null.
        val modelIds = StringUtils.parseIntArray(fields["modelIds"]?.text) ?: IntArray(0)
        def.modelIds = modelIds
        val parsedTypes = StringUtils.parseIntArray(fields["modelTypes"]?.text)
        // Types are padded with zeros up to the model count but never cut. Three ids with one
        // parsed type t give [t, 0, 0], and five types for three ids stay five.
        def.modelTypes = when {
            parsedTypes == null -> IntArray(modelIds.size)
            parsedTypes.size < modelIds.size -> parsedTypes + IntArray(modelIds.size - parsedTypes.size)
            else -> parsedTypes
        }
        def.alternateModelIds = StringUtils.parseIntArray(fields["alternateModelIds"]?.text) ?: IntArray(0)
        def.animations = StringUtils.parseIntArray(fields["animations"]?.text)
        def.percents = StringUtils.parseIntArray(fields["percents"]?.text)
        def.transforms = StringUtils.parseIntArray(fields["transforms"]?.text)
        def.transformVarbitIds = StringUtils.parseIntArray(fields["transformVarbitIds"]?.text)
        // The colour pairs are parsed by the definition's own setters, from text in the form its
        // getters produced in fillFields.
        def.setChangedModelColors(fields["changedColours"]?.text)
        def.setChangedTextureColors(fields["changedTextureColours"]?.text)
        def.recolourPalette = StringUtils.parseByteArray(fields["recolourPalette"]?.text)
        def.options = StringUtils.parseOptions(fields["options"]?.text)
        def.unknownField1 = fields["unknownField1"]?.text?.toIntOrNull() ?: def.unknownField1
        def.cullingType = fields["cullingType"]?.text?.toIntOrNull() ?: def.cullingType

        // Uses the same reflective lookup as fillFields and writes each checkbox state back. An
        // unknown key throws out of saveFields before any cache write is attempted.
        bools.forEach { (k, cb) ->
            val field: Field = def.javaClass.getDeclaredField(k)
            field.isAccessible = true
            field.setBoolean(def, cb.isSelected)
        }

        // Params are rebuilt from the table each save; rows whose key is not a Long are silently
        // dropped, and a value that is not an Int is kept as a String.
        def.params = HashMap()
        for (i in 0 until paramsTableModel.rowCount) {
            val key = paramsTableModel.getValueAt(i, 0)?.toString()?.toLongOrNull()
            val value = paramsTableModel.getValueAt(i, 1)?.toString()?.let { it.toIntOrNull() ?: it }
            if (key != null && value != null) {
                def.params?.put(key, value)
            }
        }

        // A copy of the old extras is made and then cleared. The result holds only the table rows,
        // and the previous map object itself is not mutated.
        val newExtras = def.extras?.toMutableMap() ?: mutableMapOf()
        newExtras.clear()
        for (i in 0 until extrasTableModel.rowCount) {
            val key = extrasTableModel.getValueAt(i, 0)?.toString()
            // Rows whose key or value cell is null are skipped. When a key appears twice, the
            // later row wins, as it also does for params.
            val value = extrasTableModel.getValueAt(i, 1)?.toString()
            if (key != null && value != null) {
                newExtras[key] = value
            }
        }
        def.extras = newExtras

        return writeObjectToCache(def)
    }

    /**
     * Returns false, after an error message, when the object could not be written.
     */
    private fun writeObjectToCache(def: ObjectDefinition): Boolean {
        // An id of -1 counts as success without writing anything, so Save still calls onUpdate for
        // it.
        if (def.id == -1) return true
        try {
            // The encoder writes only what differs from its base, so a default definition is
            // the base and every field that differs from its default is saved.
            val writer = BufferWriter(8196)
            ObjectEncoder.write(writer, def, ObjectDefinition())
            val data = writer.toArray()
            // The id is split exactly as Remove does it, and the data goes into the same library
            // index, so the entry Remove deletes is the one replaced here.
            val archive = def.id ushr 8
            val file = def.id and 0xFF
            // An empty encoding throws here, so nothing is put and the catch below reports it.
            require(data.isNotEmpty()) { "Object data is empty." }
            EditorConsts.library.put(16, archive, file, data)
            EditorConsts.library.update()
            Main.log("Object Editor", "OBJECT saved to cache: ID=${def.id}, archiveId=$archive, fileId=$file, size=${data.size}")
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            JOptionPane.showMessageDialog(this, "Object ${def.id} was not saved: ${ex.message}", "Save failed", JOptionPane.ERROR_MESSAGE)
            return false
        }
    }

    /**
     * Only repaints, so renamed entries are redrawn. Unlike loadList, it does not refresh the
     * model.
     */
    private fun refreshObjectList() {
        objectList.repaint()
    }

    /**
     * Returns the trimmed key and value when OK is pressed with a non-blank key, and null
     * otherwise. The value may be empty.
     */
    private fun showEditDialog(initialKey: String?, initialValue: String?): Pair<String, String>? {
        val keyField = JTextField(initialKey ?: "")
        val valueField = JTextField(initialValue ?: "")
        val panel = JPanel(GridLayout(2, 2)).apply {
            add(JLabel("Key:")); add(keyField)
            add(JLabel("Value:")); add(valueField)
        }
        val result = JOptionPane.showConfirmDialog(this, panel, "Edit entry", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (result == JOptionPane.OK_OPTION) {
            val k = keyField.text.trim()
            val v = valueField.text.trim()
            if (k.isNotEmpty()) return k to v
        }
        return null
    }

    /**
     * Shows the entries from StringUtils.scripts for reference only. Nothing in this method copies
     * them into the params table.
     */
    private fun showExampleScriptsDialog() {
        val columns = arrayOf("Key", "Value", "Description")
        val data = StringUtils.scripts
        val table = JTable(ObjectEditorShowExampleScriptsDialogTableModelClosure(columns, data)).apply {
            autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
            tableHeader.reorderingAllowed = false
            tableHeader.resizingAllowed = false
        }
        val scrollPane = JScrollPane(table).apply {
            preferredSize = Dimension(700, 400)
        }
        JOptionPane.showMessageDialog(this, scrollPane, "Example Scripts", JOptionPane.INFORMATION_MESSAGE)
    }

    /**
     * Lays out all checkboxes in a three-column grid that occupies a single row of the definition
     * panel. Each box is registered through bind before it is added.
     */
    private fun Collection<Pair<String, String>>.addCheckboxesTable(
        gbc: GridBagConstraints,
        advPanel: JPanel,
        row: () -> Int,
        bind: (key: String, box: JCheckBox) -> Unit
    ) {
        // Zero rows means as many rows as needed, so 18 boxes fill 6 rows of 3.
        val cbPanel = JPanel(GridLayout(0, 3, 10, 4))
        this.forEach { (labelText, key) ->
            val box = JCheckBox(labelText).apply {
                horizontalTextPosition = SwingConstants.RIGHT
            }
            bind(key, box)
            cbPanel.add(box)
        }

        (gbc.clone() as GridBagConstraints).apply {
            gridy = row()
            gridx = 0
            gridwidth = 2
            fill = GridBagConstraints.HORIZONTAL
        }.also { advPanel.add(cbPanel, it) }
    }

}
