package org.beldarex.rs3.feature

import com.displee.cache.CacheLibrary
import org.beldarex.rs3.app.Main
import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.cache.CacheDelegate
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.SwingWorker

class ModelPacker(private val cachePath: String) : JFrame("Model packing") {

    val cache: CacheLibrary = CacheLibrary.create(cachePath)
    val index = cache.index(7)

    private val dirField = JTextField().apply { isEditable = false }
    internal val keepIdCheck = JCheckBox("Keep ID").apply { toolTipText = "Keep model file name as archive ID" }

    private val selectDirButton = JButton("Select directory")
    private val packButton = JButton("Pack models")
    internal val openLogButton = JButton("Open report").apply { isEnabled = false }
    private val clearLogButton = JButton("Clear log")

    private val logArea = JTextArea(10, 40).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        font = Font("JetBrains Mono", Font.PLAIN, 12)
    }

    internal val progressBar = JProgressBar(0, 100).apply {
        isStringPainted = true
        preferredSize = Dimension(300, 25)
    }

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        setSize(480, 420)
        setLocationRelativeTo(null)
        WindowManager.register(this)

        contentPane.layout = BorderLayout(10, 10)
        contentPane.add(buildTopPanel(), BorderLayout.NORTH)
        contentPane.add(buildLogPanel(), BorderLayout.CENTER)
        contentPane.add(progressBar, BorderLayout.SOUTH)

        selectDirButton.addActionListener { selectDirectory() }
        packButton.addActionListener { packModels() }
        clearLogButton.addActionListener { logArea.text = "" }
        openLogButton.addActionListener { saveAndOpenLog() }

        isVisible = true
    }

    private fun buildTopPanel(): JPanel {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(10, 15, 10, 15)
        }

        val dirPanel = JPanel(BorderLayout(8, 4)).apply {
            add(JLabel("Models directory:"), BorderLayout.WEST)
            add(dirField, BorderLayout.CENTER)
            add(selectDirButton, BorderLayout.EAST)
        }

        val optionsPanel = JPanel(FlowLayout(FlowLayout.CENTER, 10, 8)).apply {
            add(keepIdCheck)
            add(packButton)
            add(openLogButton)
            add(clearLogButton)
        }

        panel.add(dirPanel)
        panel.add(Box.createVerticalStrut(10))
        panel.add(optionsPanel)
        panel.add(Box.createVerticalStrut(5))

        return panel
    }

    private fun buildLogPanel(): JPanel {
        val panel = JPanel(BorderLayout(5, 5)).apply {
            border = BorderFactory.createTitledBorder("Logs")
            add(JScrollPane(logArea), BorderLayout.CENTER)
        }
        return panel
    }

    private fun selectDirectory() {
        val chooser = JFileChooser().apply {
            dialogTitle = "Select models directory"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            dirField.text = chooser.selectedFile.absolutePath
            log("Selected directory: ${chooser.selectedFile.absolutePath}")
        }
    }

    private fun packModels() {
        val directory = File(dirField.text)
        if (!directory.isDirectory) {
            Main.log(this::class.java.name, "Invalid or missing models directory.")
            return
        }

        // This local shadows the CacheLibrary property; all reads and writes below go through the
        // delegate opened on the same path.
        val cache = CacheDelegate(cache.path)
        // Walks subdirectories too, and the extension match is case-sensitive here while unpack
        // lowercases it, so "X.DAT" is never picked up.
        val files = directory.walk().filter { it.isFile && (it.extension == "dat" || it.extension == "gz") }.toList()
        if (files.isEmpty()) {
            Main.log(this::class.java.name, "No .dat or .gz files found in directory.")
            return
        }

        log("Starting packing process for ${files.size} models...")
        // Off until done(), so a second pack cannot start from the same auto ID.
        packButton.isEnabled = false
        progressBar.value = 0
        var packedCount = 0
        // New models get IDs after the last existing archive in the models index
        var autoId = cache.lastArchiveId(0x07) + 1

        object : SwingWorker<Unit, Int>() {
            override fun doInBackground() {
                // Guards the division below against zero; the empty-list return above already
                // means total equals files.size here.
                val total = files.size.coerceAtLeast(1)
                files.forEachIndexed { index, file ->
                    try {
                        // Strips only the last extension, so "10.dat.gz" yields "10.dat", which is
                        // not an integer and gets an auto ID.
                        val id = file.name.substringBeforeLast(".").toIntOrNull()
                        val data = unpack(file)
                        // Only unpack failures and unknown extensions return null; these are
                        // logged and not counted as packed.
                        if (data == null) {
                            log("Invalid model: ${file.name}")
                            return@forEachIndexed
                        }

                        // With Keep ID, a file named like "1234.dat" is written as archive 1234; a
                        // name that isn't an integer falls back to the next auto ID. Auto IDs are
                        // only consumed when used, so numeric-named files do not leave gaps, but
                        // an explicit ID can collide with one already assigned or existing and
                        // overwrites it.
                        val targetId = if (keepIdCheck.isSelected) id ?: autoId++ else autoId++
                        cache.write(0x07, targetId, 0, data)
                        log("Packed model [${file.name}] as archive ID [$targetId]")
                        packedCount++
                    } catch (e: Exception) {
                        log("Error packing [${file.name}]: ${e.message}")
                    }
                    // Progress is published even for skipped or failed files, so the bar reaches
                    // 100 whatever the outcome. Example: file index 2 of 7 gives 3 * 100 / 7 = 42.
                    publish((index + 1) * 100 / total)
                }
            }

            override fun process(chunks: MutableList<Int>) {
                // Several published values may be coalesced into one chunk list; only the newest
                // matters, and the list is never empty when called.
                progressBar.value = chunks.last()
            }

            override fun done() {
                // done() runs on the event thread after all writes, so the cache is flushed once,
                // even when some files failed.
                cache.update()
                packButton.isEnabled = true
                openLogButton.isEnabled = true
                progressBar.value = 100
                log("Packing complete: $packedCount / ${files.size} models packed.")
            }
        }.execute()
    }

    /**
     * Closes the library opened at construction; only its path was used.
     */
    override fun dispose() {
        cache.close()
        super.dispose()
    }

    fun unpack(file: File): ByteArray? {
        return try {
            when (file.extension.lowercase()) {
                "dat" -> file.readBytes()
                "gz" -> {
                    // use closes the gzip stream and the underlying file stream even when
                    // decompression throws.
                    GZIPInputStream(FileInputStream(file)).use { it.readAllBytes() }
                }
                else -> null
            }
        } catch (e: IOException) {
            log("Failed to unpack ${file.name}: ${e.message}")
            null
        }
    }

    private fun saveAndOpenLog() {
        try {
            // Relative path, so the report lands under the process working directory; mkdirs is a
            // no-op when it exists.
            val logDir = File("data/logs/").apply { mkdirs() }
            val logFile = File(logDir, "model_packer_log.txt")
            logFile.writeText(logArea.text)
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(logFile)
        } catch (e: Exception) {
            Main.log(this::class.java.name, "Error saving or opening log: ${e.message}")
        }
    }

    /**
     * Safe to call from the worker thread; appends are marshalled to the event thread and the
     * caret is moved to the end so the view follows new lines.
     */
    fun log(msg: String) {
        SwingUtilities.invokeLater {
            logArea.append("$msg\n")
            logArea.caretPosition = logArea.document.length
        }
    }
}
