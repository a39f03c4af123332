@file:JvmName("VirtualListModelKt")

package org.beldarex.rs3.app.menu.components

import javax.swing.JTextField
import javax.swing.Timer

fun <T> setupLiveSearchField(
    searchField: JTextField,
    listModel: VirtualListModel<T>,
    debounceMs: Int = 200
) {
    var timer: javax.swing.Timer? = null
    searchField.document.addDocumentListener(object : javax.swing.event.DocumentListener {
        private fun scheduleSearch() {
            // Each keystroke cancels the pending search, so filtering runs only after debounceMs
            // of no typing.
            timer?.stop()
            timer = Timer(debounceMs) {
                // Runs on the Swing timer thread (the event dispatch thread), so updating the
                // model here is allowed.
                listModel.updateFilter(searchField.text.trim())
            }.apply {
                // Single-shot so one pause in typing triggers exactly one filter update.
                isRepeats = false
                start()
            }
        }

        override fun insertUpdate(e: javax.swing.event.DocumentEvent) = scheduleSearch()
        override fun removeUpdate(e: javax.swing.event.DocumentEvent) = scheduleSearch()
        override fun changedUpdate(e: javax.swing.event.DocumentEvent) = scheduleSearch()
    })
}
