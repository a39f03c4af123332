/*
 * Presents a list of integer-keyed pairs as an editable two-column Swing table. It edits the
 * caller's list in place and fires table events after each change.
 */
package org.beldarex.rs3.app.menu.components

import javax.swing.table.AbstractTableModel

class MapTableModel(private val data: MutableList<Pair<Int, Any>>) : AbstractTableModel() {
    private val columns = arrayOf("Key", "Value")

    override fun getRowCount(): Int = data.size
    override fun getColumnCount(): Int = columns.size
    override fun getColumnName(col: Int): String = columns[col]
    override fun getValueAt(row: Int, col: Int): Any {
        val (key, value) = data[row]
        return if (col == 0) key else value
    }

    override fun isCellEditable(row: Int, col: Int): Boolean = true

    override fun setValueAt(aValue: Any?, row: Int, col: Int) {
        val (key, value) = data[row]
        when (col) {
            // A key edit is kept only if the text parses as an Int; otherwise the old key stays.
            0 -> data[row] = ((aValue as? String)?.toIntOrNull() ?: key) to value
            // A value is stored as an Int when it parses, otherwise as the raw object, and null
            // becomes an empty string; "42" gives 42, while "abc" stays text.
            1 -> data[row] = key to ((aValue as? String)
                ?.toIntOrNull() ?: aValue ?: "")
        }
        fireTableRowsUpdated(row, row)
    }

    fun addRow() {
        data.add(0 to "")
        fireTableRowsInserted(data.size - 1, data.size - 1)
    }

    fun removeRow(row: Int) {
        if (row in data.indices) {
            data.removeAt(row)
            fireTableDataChanged()
        }
    }

    /**
     * Rows with duplicate keys collapse into one entry, and the last row wins.
     */
    fun toMap(): Map<Int, Any> = data.associate { it.first to it.second }

    fun setData(newData: List<Pair<Int, Any>>) {
        data.clear()
        data.addAll(newData)
        fireTableDataChanged()
    }

    fun getData(): MutableList<Pair<Int, Any>> = data.toMutableList()
}
