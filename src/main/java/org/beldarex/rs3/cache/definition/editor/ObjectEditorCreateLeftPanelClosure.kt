/*
 * Renders list rows for object definitions as "id - name", reusing the default label renderer and
 * replacing only its text.
 */
package org.beldarex.rs3.cache.definition.editor

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JList

import org.beldarex.rs3.cache.definition.data.ObjectDefinition

class ObjectEditorCreateLeftPanelClosure : DefaultListCellRenderer() {
    
    override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        val comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        if (value is ObjectDefinition) {
            // This sets the text of the label that comp refers to; any other value keeps the
            // default text.
            text = "${value.id} - ${value.name}"
        }
        return comp
    }
}
