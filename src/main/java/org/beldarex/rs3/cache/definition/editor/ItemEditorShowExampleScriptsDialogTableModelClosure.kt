/*
 * Table model over the given rows and column names. JTable never opens an editor on its cells,
 * though setValueAt still changes them.
 */
package org.beldarex.rs3.cache.definition.editor

import javax.swing.table.DefaultTableModel

class ItemEditorShowExampleScriptsDialogTableModelClosure internal constructor(
    columnNames: Array<String>,
    data: Array<Array<String>>
) : DefaultTableModel(data, columnNames) {
    override fun isCellEditable(row: Int, column: Int): Boolean = false
}
