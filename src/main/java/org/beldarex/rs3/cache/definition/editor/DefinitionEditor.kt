/*
 * Keeps the selected definition in current, and uses the fields and bools maps that Form fills
 * during createContent. Selecting a list row runs fill, which copies the matching properties into
 * the inputs by reflection and then calls the subclass's fillFields. Save runs the reverse:
 * enabled text fields and check boxes are written back to the definition, then saveFields runs,
 * and the subclass's encode output is put into the cache library at the archive and file derived
 * from the id. Export asks for a property name and a file, then writes each listed definition's
 * value through the subclass's getFieldValueAsString.
 */
package org.beldarex.rs3.cache.definition.editor

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.io.File
import java.lang.reflect.Modifier
import java.util.HashMap
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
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
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.WindowConstants
import javax.swing.table.TableModel
import org.beldarex.rs3.app.Main
import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.menu.components.VirtualListModel
import org.beldarex.rs3.app.menu.components.setupLiveSearchField
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.app.util.StringUtils
import org.beldarex.rs3.app.util.SwingUtils
import org.beldarex.rs3.cache.Definition
import org.beldarex.rs3.core.buffer.write.BufferWriter

/**
 * What the item and NPC editors share: the list with live search, the "Fields" tabs, Save and the
 * export of one field. A form field whose key names an Int, String, IntArray, ByteArray or option
 * array field of the definition, and every check box, is filled and saved here by reflection; the
 * subclass does the rest in fillFields and saveFields, and calls createContent last in its init.
 * Definitions lie in archive id ushr fileBits, file id and the low fileBits bits.
 */
abstract class DefinitionEditor<T : Definition>(
    private val noun: String,
    private val index: Int,
    private val fileBits: Int,
    definitions: MutableList<T>,
    type: Class<T>,
    filter: (T, String) -> Boolean,
    private val renderer: ListCellRenderer<in T>,
    private val onUpdate: (T) -> Unit
) : JFrame() {
    /**
     * Keys are definition property names, and Form adds one text field per key; subclasses write
     * directly to keys that need custom text.
     */
    protected val fields = HashMap<String, JTextField>()
    /**
     * Each key must name a boolean property: getValue throws for an unknown key, and getBoolean
     * throws for a non-boolean field.
     */
    private val bools = HashMap<String, JCheckBox>()
    private val listModel = VirtualListModel(definitions, filter)
    private val list = JList(listModel)
    /**
     * Set when the selection changes; Save does nothing while it is null.
     */
    private var current: T? = null
    /**
     * declaredFields holds only the fields declared in the given class itself, not inherited ones;
     * fill and save skip keys missing from this map, and isAccessible lets them read and write
     * private fields.
     */
    private val properties = type.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }
        .onEach { it.isAccessible = true }.associateBy { it.name }

    /**
     * Adds the subclass's rows after the ID row; the order of the calls is the order on screen.
     */
    protected abstract fun Form.definitionTab()

    protected abstract fun paramsExtrasTab(): JComponent

    /**
     * Runs after the reflective copy, so the texts it sets replace any the copy wrote.
     */
    protected abstract fun fillFields(def: T)

    /**
     * Runs after the reflective write-back and before encode, so its changes reach the stored
     * bytes.
     */
    protected abstract fun saveFields(def: T)

    protected abstract fun encode(writer: BufferWriter, def: T)

    abstract fun getFieldValueAsString(def: T, field: String): String

    /**
     * This runs before the subclass initializes its own properties, which is why createContent,
     * which calls paramsExtrasTab, is left to the subclass's init.
     */
    init {
        title = "${noun}s configuration"
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        setSize(1024, 768)
        setLocationRelativeTo(null)
        layout = BorderLayout()
        WindowManager.register(this)
    }

    protected fun createContent() {
        val form = Form().apply {
            wide("ID", "id")
            // The id is shown only; save skips disabled fields.
            fields.getValue("id").isEnabled = false
            definitionTab()
        }
        val tabs = JTabbedPane().apply {
            addTab("Definitions", JScrollPane(form.panel).apply {
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBar.unitIncrement = 18
            })
            addTab("Params & Extras", paramsExtrasTab())
        }
        val buttons = JPanel(FlowLayout(FlowLayout.CENTER, 5, 5)).apply {
            add(JButton("Save").apply {
                toolTipText = "Save ${noun.lowercase()} definition to cache"
                // current is read when the button is clicked, so Save acts on the definition
                // selected at that moment.
                addActionListener { current?.let(::save) }
            })
            add(JButton("Export field").apply {
                toolTipText = "Write one field of every listed ${noun.lowercase()} to a file"
                addActionListener { selectExportField() }
            })
        }
        val rightPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Fields")
            add(tabs, BorderLayout.CENTER)
            add(buttons, BorderLayout.SOUTH)
        }
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createLeftPanel(), rightPanel).apply {
            dividerSize = 8
            isOneTouchExpandable = true
            resizeWeight = 0.2
            dividerLocation = 320
        }, BorderLayout.CENTER)
    }

    private fun createLeftPanel() = JPanel(BorderLayout()).apply {
        border = BorderFactory.createTitledBorder("${noun}s list")
        preferredSize = Dimension(250, 600)
        val searchField = JTextField().apply {
            with(SwingUtils) { setTextPrompt("Search by name or id...") }
        }
        add(searchField, BorderLayout.NORTH)
        list.cellRenderer = renderer
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // Events where valueIsAdjusting is true are skipped so fill runs once per change; clearing
        // the selection sets current to null and leaves the old texts in place.
        list.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                current = list.selectedValue
                current?.let(::fill)
            }
        }
        setupLiveSearchField(searchField, listModel)
        add(JScrollPane(list).apply { verticalScrollBar.unitIncrement = 100 }, BorderLayout.CENTER)
    }

    @Suppress("UNCHECKED_CAST")
    private fun fill(def: T) {
        // A value is converted by its runtime type: int and byte arrays through StringUtils, any
        // other array as a nullable String array, and everything else passed to setText unchanged.
        fields.keys.forEach { key ->
            val property = properties[key] ?: return@forEach
            StringUtils.setText(fields, key, when (val value = property.get(def)) {
                is IntArray -> StringUtils.intArrayToString(value)
                is ByteArray -> StringUtils.byteArrayToString(value)
                is Array<*> -> StringUtils.optionsToString(value as Array<String?>)
                else -> value
            })
        }
        // Check boxes are filled before fillFields, so the subclass can still change them.
        bools.forEach { (key, box) -> box.isSelected = properties.getValue(key).getBoolean(def) }
        fillFields(def)
    }

    private fun save(def: T) {
        // Disabled fields are skipped, which keeps the ID from being written.
        fields.filterValues { it.isEnabled }.forEach { (key, field) ->
            val property = properties[key] ?: return@forEach
            // Only Int, IntArray, ByteArray, Array<String> and String properties can have text
            // fields: for any other type the raw text goes to Field.set, which throws
            // IllegalArgumentException.
            property.set(def, when (property.type) {
                // The property's current value is passed along with the text.
                Int::class.java -> StringUtils.parseInt(field.text, property.getInt(def))
                IntArray::class.java -> StringUtils.parseIntArray(field.text)
                ByteArray::class.java -> StringUtils.parseByteArray(field.text)
                Array<String>::class.java -> StringUtils.parseOptions(field.text)
                else -> field.text
            })
        }
        bools.forEach { (key, box) -> properties.getValue(key).setBoolean(def, box.isSelected) }
        saveFields(def)
        // The encoded bytes become the whole stored file, replacing the previous one.
        val data = BufferWriter(256).also { encode(it, def) }.toArray()
        // For example, with fileBits 7 and id 300, the mask (1 shl 7) - 1 is 127, so the archive
        // is 2 and the file is 44.
        val archive = def.id ushr fileBits
        val file = def.id and ((1 shl fileBits) - 1)
        // The entry is put first and update follows, so the write applies to the new data.
        EditorConsts.library.put(index, archive, file, data)
        EditorConsts.library.update()
        Main.log("$noun Editor", "$noun saved to cache: ID=${def.id}, archiveId=$archive, fileId=$file, size=${data.size}")
        // onUpdate hands the saved definition to the owner; repaint lets the renderer show changes
        // such as a new name.
        onUpdate(def)
        list.repaint()
    }

    private fun selectExportField() {
        // The combo lists every property of the definition type, including those with no form
        // field.
        val combo = JComboBox(properties.keys.toTypedArray())
        val picked = JOptionPane.showConfirmDialog(this, combo, "Field to export", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (picked != JOptionPane.OK_OPTION) return
        val field = combo.selectedItem as String
        val chooser = JFileChooser().apply { selectedFile = File("$field.txt") }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        exportField(field, chooser.selectedFile)
        Main.log("$noun Editor", "Exported $field of ${listModel.size} ${noun}s to ${chooser.selectedFile.name}")
    }

    /**
     * Writes one line `id<TAB>value` for each definition the list shows.
     */
    fun exportField(field: String, file: File) = file.bufferedWriter().use { out ->
        for (i in 0 until listModel.size) {
            val def = listModel.getElementAt(i)
            out.write("${def.id}\t${getFieldValueAsString(def, field)}\n")
        }
    }

    /**
     * The field's value as export text: arrays and maps joined by commas, their items through the
     * given closures (map entries as key=value), int arrays through StringUtils.arrayToString.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun fieldText(
        def: T,
        field: String,
        strings: (String?) -> CharSequence,
        bytes: (Byte) -> CharSequence,
        params: (Map.Entry<Long, Any?>) -> CharSequence,
        extras: (Map.Entry<String, Any?>) -> CharSequence
    ): String = when (val value = properties.getValue(field).get(def)) {
        is IntArray -> StringUtils.arrayToString(value)
        is ByteArray -> value.joinToString(",", transform = bytes)
        is ShortArray -> value.joinToString(",")
        // Option arrays, or an NPC's translations (int arrays, null where a model has none).
        is Array<*> -> value.joinToString(",") { if (it is IntArray) StringUtils.arrayToString(it) else strings(it as String?) }
        is Map<*, *> -> if (field == "params") {
            (value as Map<Long, Any?>).entries.joinToString(",", transform = params)
        } else {
            (value as Map<String, Any?>).entries.joinToString(",", transform = extras)
        }
        else -> value?.toString() ?: "null"
    }

    /**
     * A titled table with Add, Remove and Edit, and Examples where a model of the example scripts
     * is given.
     */
    protected fun tablePanel(
        title: String,
        model: TableModel,
        addRow: () -> Unit,
        removeRow: (Int) -> Unit,
        examples: ((Array<String>, Array<Array<String>>) -> TableModel)? = null
    ): JPanel {
        // Each action goes through the given closures, so the owner's model decides how rows are
        // added and removed.
        val table = JTable(model).apply {
            // A cell still being typed in is kept when Save is clicked.
            putClientProperty("terminateEditOnFocusLost", true)
        }
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(JButton("Add").apply { addActionListener { addRow() } })
            add(JButton("Remove").apply {
                // With no row selected, selectedRow is -1 and removeRow is not called.
                addActionListener { table.selectedRow.takeIf { it >= 0 }?.let(removeRow) }
            })
            add(JButton("Edit").apply { addActionListener { editRow(table) } })
            if (examples != null) {
                add(JButton("Examples").apply {
                    toolTipText = "Show useful example scripts values"
                    // The factory gets the three column names and the rows from
                    // StringUtils.scripts.
                    addActionListener { showExamples(examples(arrayOf("Key", "Value", "Description"), StringUtils.scripts)) }
                })
            }
        }
        return JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder(title)
            add(JScrollPane(table), BorderLayout.CENTER)
            add(buttons, BorderLayout.SOUTH)
        }
    }

    /**
     * Edits the selected row's key and value in a dialog; a blank key leaves the row as it was.
     */
    private fun editRow(table: JTable) {
        val row = table.selectedRow
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "Select a row to edit.")
            return
        }
        // A null cell starts as an empty field.
        val keyField = JTextField(table.model.getValueAt(row, 0)?.toString() ?: "")
        val valueField = JTextField(table.model.getValueAt(row, 1)?.toString() ?: "")
        val panel = JPanel(GridLayout(2, 2)).apply {
            add(JLabel("Key:")); add(keyField)
            add(JLabel("Value:")); add(valueField)
        }
        val result = JOptionPane.showConfirmDialog(this, panel, "Edit entry", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (result == JOptionPane.OK_OPTION && keyField.text.isNotBlank()) {
            // Both texts are trimmed before being written back to the model.
            table.model.setValueAt(keyField.text.trim(), row, 0)
            table.model.setValueAt(valueField.text.trim(), row, 1)
        }
    }

    private fun showExamples(model: TableModel) {
        val table = JTable(model).apply {
            autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
            tableHeader.reorderingAllowed = false
            tableHeader.resizingAllowed = false
        }
        val scrollPane = JScrollPane(table).apply { preferredSize = Dimension(700, 400) }
        JOptionPane.showMessageDialog(this, scrollPane, "Example Scripts", JOptionPane.INFORMATION_MESSAGE)
    }

    /**
     * The Definitions tab, one row a call, through SwingUtils' helpers.
     */
    protected inner class Form {
        val panel = JPanel(GridBagLayout())
        /**
         * One constraints object is shared by every row, and the row index is passed separately
         * each time.
         */
        private val gbc = GridBagConstraints().apply {
            insets = Insets(4, 4, 4, 4)
            anchor = GridBagConstraints.LINE_START
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        }
        /**
         * The next free grid row: title takes two rows, and every other call takes one row per
         * field.
         */
        private var row = 0

        fun title(text: String) {
            SwingUtils.addSeparator(panel, gbc, row++)
            SwingUtils.addTitle(panel, gbc, text, row++)
        }

        /**
         * Passing fields lets the helper register the new text field under key; createContent
         * reads the id field straight after this call.
         */
        fun wide(label: String, key: String) = SwingUtils.addFieldFullWidth(panel, gbc, label, key, row++, fields)

        fun numbers(vararg labelsAndKeys: Pair<String, String>) = labelsAndKeys.forEach { (label, key) ->
            SwingUtils.addField(panel, gbc, label, key, row++, fields)
        }

        /**
         * Both check boxes share one row and are registered in bools under their keys.
         */
        fun checks(label1: String, key1: String, label2: String, key2: String) =
            SwingUtils.addTwoCheckBoxesFull(panel, gbc, label1, key1, label2, key2, row++, bools)
    }
}
