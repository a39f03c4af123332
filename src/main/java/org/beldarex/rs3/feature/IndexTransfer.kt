/*
 * Provides a window that copies one index from a chosen cache into the cache at the settings'
 * location. The source folder is stored in user preferences between runs. When Transfer is
 * pressed, the inputs are checked on the event thread. The copy then runs on a background thread,
 * so the window stays responsive, and its result or error comes back as a dialog. The button stays
 * disabled until that result arrives. The copying itself lives in the companion's transfer, which
 * needs no window.
 */
package org.beldarex.rs3.feature

import com.displee.cache.CacheLibrary
import com.displee.cache.index.ReferenceTable
import org.beldarex.rs3.app.Main
import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.util.SwingUtils.setTextPrompt
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.util.prefs.Preferences
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kotlin.concurrent.thread

class IndexTransfer : JFrame("Index Transfer") {

    private val PREFS: Preferences = Preferences.userNodeForPackage(IndexTransfer::class.java)
    private val PREF_SRC = "indextransfer.src"

    private val indexField = JTextField(10).apply {
        setTextPrompt("Index ID (e.g. 19)")
        toolTipText = "Example: 19"
    }

    private val sourceCacheField = JTextField(25).apply { isEditable = false }
    private val btnSelectSource = JButton("Select Source").apply {
        toolTipText = "Select the source cache directory"
    }

    private val transferBtn = JButton("Transfer Index")

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        setSize(420, 200)
        setLocationRelativeTo(null)
        WindowManager.register(this)

        // Restores the last chosen folder. The field is not editable, so only chooseSource changes
        // it.
        sourceCacheField.text = PREFS.get(PREF_SRC, "")

        val content = JPanel(BorderLayout(8, 8)).apply {
            border = EmptyBorder(10, 10, 10, 10)

            val inputPanel = JPanel(GridBagLayout()).apply {
                val gbc = GridBagConstraints().apply {
                    insets = Insets(6, 6, 6, 6)
                    fill = GridBagConstraints.HORIZONTAL
                }
                var row = 0
                // In row 0 the path field stretches while the button keeps its width. The rows
                // after it span both columns.
                gbc.gridy = row++; gbc.gridx = 0; gbc.weightx = 1.0; add(sourceCacheField, gbc)
                gbc.gridx = 1; gbc.weightx = 0.0; add(btnSelectSource, gbc)

                gbc.gridy = row++; gbc.gridx = 0; gbc.gridwidth = 2; gbc.weightx = 1.0; add(indexField, gbc)
                gbc.gridy = row++; gbc.gridx = 0; gbc.gridwidth = 2; add(transferBtn, gbc)
            }

            add(inputPanel, BorderLayout.CENTER)
        }
        add(content)

        btnSelectSource.addActionListener { chooseSource() }
        transferBtn.addActionListener { transferIndex() }

        // The window shows itself from the constructor, so creating it is enough to open it.
        isVisible = true
    }

    private fun chooseSource() {
        val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            sourceCacheField.text = chooser.selectedFile.absolutePath
            PREFS.put(PREF_SRC, sourceCacheField.text)
        }
    }

    private fun transferIndex() {
        val src = sourceCacheField.text.trim()
        val id = indexField.text.trim().toIntOrNull()
        if (src.isEmpty()) {
            showMessage("Select a source cache.")
            return
        }
        if (id == null) {
            showMessage("Enter a valid index ID.")
            return
        }
        // The target is read now, on the event thread, before the copy starts on another thread.
        val target = Main.settings.cacheLocation
        transferBtn.isEnabled = false

        // Any exception from transfer, including one from opening either library, becomes the
        // message. The button is enabled again however the copy ends.
        thread {
            val message = try {
                transfer(src, target, id)
            } catch (e: Exception) {
                "Transfer failed: ${e.message}"
            }
            // showMessage posts to the event thread itself, so it can be called from this worker
            // thread.
            showMessage(message)
            SwingUtilities.invokeLater { transferBtn.isEnabled = true }
        }
    }

    private fun showMessage(msg: String) {
        // invokeLater makes this safe to call from the worker thread as well as the event thread.
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(this, msg, "Index Transfer", JOptionPane.INFORMATION_MESSAGE)
        }
    }

    companion object {

        /**
         * Copies every archive and file of [index], names included, from the cache at [source]
         * into the cache at [target], then updates that index there. Archives of the target that
         * the source lacks are kept. Returns the message for the user.
         */
        fun transfer(source: String, target: String, index: Int): String {
            val from = CacheLibrary(source)
            val to = CacheLibrary(target)
            try {
                // Both checks return before anything is added, and the finally block still closes
                // both libraries.
                if (!from.exists(index)) return "Index $index not found in source cache."
                if (!to.exists(index)) {
                    return "Index $index does not exist in the target cache.\n" +
                            "Create an empty one in the File manager first."
                }
                val srcIndex = from.index(index)
                val destIndex = to.index(index)
                // Names are written only in a named table.
                if (srcIndex.isNamed()) destIndex.flagMask(ReferenceTable.FLAG_NAME)
                var count = 0
                var skipped = 0
                for (id in srcIndex.archiveIds()) {
                    // archive(id) reads the archive's files from the source before they are
                    // copied. An archive under XTEA keys cannot be read without them: it stays
                    // unread and is skipped, and the target keeps its own.
                    val archive = srcIndex.archive(id) ?: continue
                    // Unread archives are counted so the message can report how many were skipped.
                    if (!archive.read) {
                        skipped++
                        continue
                    }
                    // Each archive goes into the target under the same id it had in the source.
                    destIndex.add(archive, id, null, true)
                    count++
                }
                // Called once, after every readable archive has been added, so that the index's
                // changes are written in the target cache.
                destIndex.update()
                // For example, with 40 archives copied and 2 skipped, the user sees "Index 19
                // transferred: 40 archives." followed by a second line about the 2.
                return "Index $index transferred: $count archives." +
                        if (skipped > 0) "\n$skipped archives could not be read (XTEA keys?) and were skipped." else ""
            } finally {
                from.close()
                to.close()
            }
        }
    }
}
