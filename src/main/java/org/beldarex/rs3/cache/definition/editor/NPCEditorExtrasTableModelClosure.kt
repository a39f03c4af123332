/*
 * Table model that starts with zero rows under the given column names, with every cell editable.
 */
package org.beldarex.rs3.cache.definition.editor

import javax.swing.table.DefaultTableModel

class NPCEditorExtrasTableModelClosure internal constructor(columnNames: Array<String>) : DefaultTableModel(columnNames, 0) {
    override fun isCellEditable(row: Int, column: Int): Boolean = true
}
