/*
 * Table model built from string rows and column names that rejects edits to every cell, so the
 * table is read-only.
 */
package org.beldarex.rs3.cache.definition.editor

import javax.swing.table.DefaultTableModel

class ObjectEditorShowExampleScriptsDialogTableModelClosure(columnNames: Array<String>, data: Array<Array<String>>) :
        DefaultTableModel(data, columnNames) {

    override fun isCellEditable(row: Int, column: Int): Boolean {
        return false
    }
}
