/*
 * Keeps a sprite tree filtered and selected as the user types in a search field. Each of the three
 * kinds of document change runs the same search. The editor filters its tree by the trimmed text.
 * Then the first sprite whose id contains that text is selected and scrolled into view.
 */
package org.beldarex.rs3.cache.definition.editor

import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

import org.beldarex.rs3.cache.definition.encoder.SpriteEncoder

class SpriteEditorSearchFieldClosure(private val searchField: JTextField, private val editor: SpriteEditor) : DocumentListener {

    override fun insertUpdate(e: DocumentEvent?) {
        handleSearch()
    }

    override fun removeUpdate(e: DocumentEvent?) {
        handleSearch()
    }

    override fun changedUpdate(e: DocumentEvent?) {
        handleSearch()
    }

    private fun handleSearch() {
        val query = searchField.text.trim()
        editor.filterTree(query)

        // An empty query only refilters and leaves the current selection as it was.
        if (query.isNotEmpty()) {
            val nodeToSelect = findNode(editor.spriteTreeRoot, query)
            if (nodeToSelect != null) {
                editor.spriteTree.selectionPath = TreePath(nodeToSelect.path)
                // Scroll to visible
                editor.spriteTree.scrollPathToVisible(TreePath(nodeToSelect.path))
            }
        }
    }

    /**
     * Depth-first and pre-order: a node is tested before its children, so for query "12" a parent
     * sprite 120 is chosen over its child 12. Nodes whose user object is not a SpriteEncoder never
     * match, but their children are still searched.
     */
    private fun findNode(parent: DefaultMutableTreeNode, query: String): DefaultMutableTreeNode? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i) as DefaultMutableTreeNode
            val userObj = child.userObject
            if (userObj is SpriteEncoder && userObj.id.toString().contains(query)) {
                return child // Return the first match found
            }
            val foundNode = findNode(child, query)
            if (foundNode != null) {
                return foundNode // If a deeper node matches, return that
            }
        }
        return null
    }
}
