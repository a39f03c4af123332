/*
 * Presents a filtered view of a shared mutable list by holding positions into it rather than
 * copies of its items. updateFilter rebuilds those positions from a predicate and a lowercased
 * query, and addItem and removeItem change the source and then refilter, so the positions stay
 * valid. setupLiveSearchField debounces edits in a text field and feeds the trimmed text to
 * updateFilter.
 */
package org.beldarex.rs3.app.menu.components

import javax.swing.AbstractListModel
import javax.swing.JTextField
import javax.swing.Timer

class VirtualListModel<T>(
    private val sourceList: MutableList<T>,
    private val filterLogic: (T, String) -> Boolean
) : AbstractListModel<T>() {
    /**
     * These are positions in sourceList, and they go stale if the source is changed without a
     * refilter.
     */
    private var filteredIndices: MutableList<Int> = sourceList.indices.toMutableList()
    private var query = ""
    /**
     * The default reuses the current query, so refilters after add or remove keep the active
     * search.
     */
    fun updateFilter(newQuery: String = query) {
        // The predicate always gets a lowercase query, so it must lowercase item text itself to
        // match regardless of case.
        this.query = newQuery.lowercase()
        filteredIndices = if (query.isEmpty()) {
            sourceList.indices.toMutableList()
        } else {
            sourceList.mapIndexedNotNull { index, item ->
                if (filterLogic(item, query)) index else null
            }.toMutableList()
        }
        // On an empty result this still fires for the interval 0..0.
        fireContentsChanged(this, 0, (size - 1).coerceAtLeast(0))
    }

    /**
     * Returns the item's position in the filtered view, or -1 if it is absent or filtered out.
     */
    fun indexOf(item: T): Int = filteredIndices.indexOfFirst { sourceList[it] == item }

    fun addItem(item: T) {
        sourceList.add(item)
        val oldSize = size
        updateFilter()
        // The last match is used because the new item was appended, so with duplicates the added
        // copy is picked.
        val newIdx = filteredIndices.indexOfLast { sourceList[it] == item }
        if (newIdx >= 0) fireIntervalAdded(this, newIdx, newIdx)
        else fireContentsChanged(this, 0, (size - 1).coerceAtLeast(0))
    }

    fun removeItem(item: T) {
        // Only the first equal element is removed.
        sourceList.remove(item)
        updateFilter()
    }

    fun refresh() = updateFilter()
    override fun getSize(): Int = filteredIndices.size
    override fun getElementAt(index: Int): T = sourceList[filteredIndices[index]]
}

fun <T> setupLiveSearchField(
    searchField: JTextField,
    listModel: VirtualListModel<T>,
    debounceMs: Int = 200
) {
    // One timer is shared across edits, and each edit cancels the pending search, so filtering
    // runs only after debounceMs of quiet, on the event thread.
    var timer: javax.swing.Timer? = null
    searchField.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        private fun scheduleSearch() {
            timer?.stop()
            timer = Timer(debounceMs) {
                listModel.updateFilter(searchField.text.trim())
            }.apply {
                isRepeats = false
                start()
            }
        }

        override fun insertUpdate(e: javax.swing.event.DocumentEvent) = scheduleSearch()
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = scheduleSearch()
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) = scheduleSearch()
    })
}
