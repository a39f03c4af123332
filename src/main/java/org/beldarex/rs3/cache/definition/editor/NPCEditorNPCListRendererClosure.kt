/*
 * List cell renderer that shows NPCDefinition values as "id - name". The call to super sets up
 * colours and selection first, and only the label text is replaced afterwards. Values of any other
 * type keep the default text.
 */
package org.beldarex.rs3.cache.definition.editor

import java.awt.Component

import javax.swing.DefaultListCellRenderer
import javax.swing.JList

import org.beldarex.rs3.cache.definition.data.NPCDefinition

class NPCEditorNPCListRendererClosure internal constructor() : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: JList<*>,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        val comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        if (value is NPCDefinition) {
            text = "${value.id} - ${value.name}"
        }
        return comp
    }
}
