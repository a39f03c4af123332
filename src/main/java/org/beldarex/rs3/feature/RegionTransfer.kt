/*
 * Provides a Swing window that copies one region's data from a chosen source cache into the cache
 * at the path given to the constructor. The user picks a source directory, which is remembered in
 * user preferences, and enters a region ID and XTEA keys. The transfer button checks these on the
 * event thread, then disables itself and does the cache work on a background thread. That thread
 * reads the region from index 5 of the source, can back up the destination, writes the data under
 * the same name and keys, and returns to the event thread to offer a rebuild. Messages from any
 * thread go through showMessage, which posts them to the event thread.
 */
package org.beldarex.rs3.feature

import com.displee.cache.CacheLibrary
import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.util.BackupUtils
import org.beldarex.rs3.app.util.SwingUtils
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.io.File
import java.util.prefs.Preferences
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kotlin.concurrent.thread

/**
 * path is the destination cache directory; it is opened for every transfer and is also the
 * directory handed to the backup.
 */
class RegionTransfer(private val path: String ) : JFrame("Region Transfer") {

    /**
     * Per-package user preferences node, so the last chosen source directory survives restarts
     * under the PREF_SRC key.
     */
    private val PREFS: Preferences = Preferences.userNodeForPackage(RegionTransfer::class.java)
    private val PREF_SRC = "regiontransfer.src"

    private val regionField = JTextField(10).apply {
        with(SwingUtils) { setTextPrompt("Region ID (e.g. 12850)") }
        toolTipText = "Example: 12850"
    }

    private val xteaField = JTextField(20).apply {
        with(SwingUtils) { setTextPrompt("XTEA keys (e.g. 0,0,0,0)") }
        toolTipText = "Example: 0,0,0,0"
    }

    private val sourceCacheField = JTextField(25).apply { isEditable = false }
    private val btnSelectSource = JButton("Select Source").apply {
        toolTipText = "Select the source cache directory"
    }

    private val transferBtn = JButton("Transfer Region")
    private val backupBeforeCheck = JCheckBox("Backup target before transfer", true)

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        setSize(420, 240)
        setLocationRelativeTo(null)
        WindowManager.register(this)

        // Restores the last source directory, or leaves the field empty if none was saved.
        sourceCacheField.text = PREFS.get(PREF_SRC, "")

        val content = JPanel(BorderLayout(8, 8)).apply {
            border = EmptyBorder(10, 10, 10, 10)

            val inputPanel = JPanel(GridBagLayout()).apply {
                val gbc = GridBagConstraints().apply {
                    insets = Insets(6, 6, 6, 6)
                    fill = GridBagConstraints.HORIZONTAL
                }
                var row = 0
                // Row 0 holds the source path and its button side by side; every later row spans
                // both columns.
                gbc.gridy = row++; gbc.gridx = 0; gbc.weightx = 1.0; add(sourceCacheField, gbc)
                gbc.gridx = 1; gbc.weightx = 0.0; add(btnSelectSource, gbc)

                gbc.gridy = row++; gbc.gridx = 0; gbc.gridwidth = 2; gbc.weightx = 1.0; add(regionField, gbc)
                gbc.gridy = row++; gbc.gridx = 0; gbc.gridwidth = 2; gbc.weightx = 1.0; add(xteaField, gbc)
                gbc.gridy = row++; gbc.gridx = 0; gbc.gridwidth = 2; add(backupBeforeCheck, gbc)
                gbc.gridy = row++; gbc.gridx = 0; gbc.gridwidth = 2; add(transferBtn, gbc)
            }

            add(inputPanel, BorderLayout.CENTER)
        }
        add(content)

        btnSelectSource.addActionListener { chooseDirectoryAndSet(sourceCacheField) }
        transferBtn.addActionListener { transferRegion() }

        isVisible = true
    }

    private fun chooseDirectoryAndSet(field: JTextField) {
        val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            field.text = chooser.selectedFile.absolutePath
            // Only an approved choice is stored; cancelling leaves both the field and the saved
            // preference unchanged.
            PREFS.put(PREF_SRC, field.text)
        }
    }

    private fun calcRegionName(id: Int): String {
        // The high byte is x and the low byte is y, so 12850 (50 * 256 + 50) gives "l50_50"; bits
        // above the low 16 are dropped by the masks.
        val x = (id shr 8) and 0xFF
        val y = id and 0xFF
        return "l" + x + "_" + y
    }

    // Falls back to all-zero keys unless exactly four integers are parsed
    private fun parseXtea(text: String): IntArray {
        // Entries that are not integers are dropped before counting, so "1,2,x,3,4" still yields
        // the four keys 1,2,3,4, while "1,2,3" gets the fallback.
        val arr = text.split(",").mapNotNull { it.trim().toIntOrNull() }
        return if (arr.size == 4) arr.toIntArray() else IntArray(4)
    }

    private fun transferRegion() {
        val src = sourceCacheField.text.trim()
        val id = regionField.text.trim().toIntOrNull()
        if (src.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Select a source cache.", "Error", JOptionPane.ERROR_MESSAGE)
            return
        }
        if (id == null) {
            JOptionPane.showMessageDialog(this, "Enter a valid region ID.", "Error", JOptionPane.ERROR_MESSAGE)
            return
        }
        val xtea = parseXtea(xteaField.text.trim())
        val backup = backupBeforeCheck.isSelected
        // Disabled so a second transfer cannot start while this one runs; each finishing path
        // re-enables it through the event thread.
        transferBtn.isEnabled = false

        thread {
            try {
                val cacheFrom = CacheLibrary.create(src)
                val cacheDest = CacheLibrary.create(path)
                val regionName = calcRegionName(id)
                val regionData = cacheFrom.data(5, regionName, xtea)
                // The source is closed right after its single read, before any write to the
                // destination.
                cacheFrom.close()

                // A missing region ends the transfer with the destination left untouched.
                if (regionData == null) {
                    cacheDest.close()
                    showMessage("Region $regionName not found in source cache.")
                    SwingUtilities.invokeLater { transferBtn.isEnabled = true }
                    return@thread
                }

                // === Backup opcional ===
                if (backup) {
                    // A failed backup is reported but does not stop the copy that follows.
                    try {
                        BackupUtils.backupCache(path)
                        showMessage("Backup created successfully.")
                    } catch (e: Exception) {
                        showMessage("Backup failed: ${e.message}")
                    }
                }

                // === Copia direta no cache de destino ===
                cacheDest.put(5, regionName, regionData, xtea)
                // Runs on the worker thread, so the rebuild prompt is only shown after the put and
                // update returned without throwing.
                cacheDest.index(5).update()

                // === Pergunta rebuild ===
                SwingUtilities.invokeLater {
                    val rebuildChoice = JOptionPane.showConfirmDialog(
                        this,
                        "Region transferred successfully.\nDo you want to rebuild the cache?",
                        "Rebuild cache",
                        JOptionPane.YES_NO_OPTION
                    )
                    if (rebuildChoice == JOptionPane.YES_OPTION) {
                        // Escolher diretório de rebuild
                        val rebuildDir = chooseRebuildDirectory()
                        if (rebuildDir == null) {
                            // Cancelling the directory choice skips the rebuild but still closes
                            // the destination.
                            cacheDest.close()
                            transferBtn.isEnabled = true
                            return@invokeLater
                        }
                        // The rebuild runs off the event thread so the window stays responsive,
                        // and cacheDest is closed in finally whether the rebuild succeeds or
                        // fails.
                        thread {
                            try {
                                cacheDest.rebuild(File(rebuildDir))
                                showMessage("Rebuild complete at: $rebuildDir")
                            } catch (e: Exception) {
                                showMessage("Rebuild failed: ${e.message}")
                            } finally {
                                cacheDest.close()
                            }
                        }
                    } else {
                        cacheDest.close()
                        showMessage("Transfer completed successfully.")
                    }
                    transferBtn.isEnabled = true
                }

            } catch (e: Exception) {
                showMessage("Transfer failed: ${e.message}")
                SwingUtilities.invokeLater {
                    transferBtn.isEnabled = true
                }
            }
        }
    }

    /**
     * Returns the chosen directory's absolute path, or null when the dialog is cancelled or
     * closed.
     */
    private fun chooseRebuildDirectory(): String? {
        val chooser = JFileChooser().apply {
            dialogTitle = "Select directory to save rebuilt cache"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        return if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            chooser.selectedFile.absolutePath
        else null
    }

    /**
     * Safe to call from the worker threads because the dialog itself is posted to the event
     * thread.
     */
    private fun showMessage(msg: String) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(this, msg, "Region Transfer", JOptionPane.INFORMATION_MESSAGE)
        }
    }
}
