/*
 * Copies the raw entries of cache index 7 for a chosen range of IDs into separate .dat files, and
 * logs each result. Construction opens the cache, builds the form and wires the buttons. The
 * export button reads the two ID fields, picks an output directory and starts a SwingWorker. The
 * worker fetches and writes each ID off the event thread and publishes a percentage for the
 * progress bar. Every message goes through log, which queues the append onto the event thread.
 * Disposing the window closes the cache, and the report button saves the log text and opens it.
 */
package org.beldarex.rs3.feature

import com.displee.cache.CacheLibrary
import org.beldarex.rs3.app.WindowManager
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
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

class ModelExporter(private val cachePath: String) : JFrame("Model exporter") {
    private val path = File(cachePath)
    /**
     * Opened once per window and closed in dispose; both the constructor and the export worker's
     * background thread read from it.
     */
    internal val cache: CacheLibrary = CacheLibrary.create(path.path)
    // Loads the model index (7) into memory up front
    private val index = cache.index(7).cache()
    private val fromIdField = JTextField(6).apply { toolTipText = "Start model ID" }
    private val toIdField = JTextField(6).apply { toolTipText = "End model ID" }
    private val exportDirField = JTextField().apply { isEditable = false }
    private val selectDirButton = JButton("Select directory")
    private val exportButton = JButton("Export models")
    private val clearLogButton = JButton("Clear log")
    internal val openLogButton = JButton("Open report").apply { isEnabled = false }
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
    /**
     * Stays null until a directory is picked; exportModels then falls back to data/export/models
     * under the working directory without storing that fallback here.
     */
    private var exportDir: File? = null
    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        setSize(480, 420)
        setLocationRelativeTo(null)
        WindowManager.register(this)
        contentPane.layout = BorderLayout(10, 10)
        contentPane.add(buildTopPanel(), BorderLayout.NORTH)
        contentPane.add(buildLogPanel(), BorderLayout.CENTER)
        contentPane.add(progressBar, BorderLayout.SOUTH)
        selectDirButton.addActionListener { selectExportDirectory() }
        exportButton.addActionListener { exportModels() }
        clearLogButton.addActionListener { logArea.text = "" }
        openLogButton.addActionListener { saveAndOpenLog() }
        // Shown only after layout and listeners are in place, so the first frame is complete.
        isVisible = true
    }
    private fun buildTopPanel(): JPanel {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(10, 15, 10, 15)
        }
        val idPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 4)).apply {
            add(JLabel("From ID:"))
            add(fromIdField)
            add(JLabel("To ID:"))
            add(toIdField)
        }
        val dirPanel = JPanel(BorderLayout(8, 4)).apply {
            add(JLabel("Export directory:"), BorderLayout.WEST)
            add(exportDirField, BorderLayout.CENTER)
            add(selectDirButton, BorderLayout.EAST)
        }
        val buttonPanel = JPanel(FlowLayout(FlowLayout.CENTER, 10, 8)).apply {
            add(exportButton)
            add(openLogButton)
            add(clearLogButton)
        }
        panel.add(idPanel)
        panel.add(Box.createVerticalStrut(8))
        panel.add(dirPanel)
        panel.add(Box.createVerticalStrut(10))
        panel.add(buttonPanel)
        panel.add(Box.createVerticalStrut(5))
        return panel
    }
    private fun buildLogPanel(): JPanel {
        val panel = JPanel(BorderLayout(5, 5))
        panel.border = BorderFactory.createTitledBorder("Logs")
        panel.add(JScrollPane(logArea), BorderLayout.CENTER)
        return panel
    }
    private fun selectExportDirectory() {
        val chooser = JFileChooser().apply {
            dialogTitle = "Select export directory"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            val selected = chooser.selectedFile
            exportDir = selected
            exportDirField.text = selected.absolutePath
            log("Export directory set to: ${selected.absolutePath}")
        }
    }
    /**
     * Empty or non-numeric fields only log a message and return. A reversed range is ordered by
     * minOf and maxOf, so entering 20 and 5 exports IDs 5 through 20.
     */
    private fun exportModels() {
        val fromId = fromIdField.text.toIntOrNull()
        val toId = toIdField.text.toIntOrNull()
        if (fromId == null || toId == null) {
            log("Please enter valid numeric IDs.")
            return
        }
        val dir = exportDir ?: File("data/export/models").apply { mkdirs() }
        exportDirField.text = dir.absolutePath
        val minId = minOf(fromId, toId)
        val maxId = maxOf(fromId, toId)
        // Inclusive count of IDs used as the progress divisor; for 5..20 it is 16.
        val total = (maxId - minId + 1).coerceAtLeast(1)
        log("Starting export of models $minId..$maxId to: ${dir.absolutePath}")
        progressBar.value = 0
        openLogButton.isEnabled = false
        // The worker's count is changed only in doInBackground and read in done, which Swing runs
        // on the event thread after the background work ends.
        object : SwingWorker<Unit, Int>() {
            var count = 0
            override fun doInBackground() {
                for (id in minId..maxId) {
                    try {
                        val archive = cache.data(7, id)
                        // A missing entry is logged and not counted, but progress still advances
                        // for that ID.
                        if (archive == null) {
                            log("Model $id not found in cache.")
                        } else {
                            val file = cache.data(7, id)
                            if (file != null) {
                                // Files are named by ID, so exporting the same range twice into
                                // one directory overwrites the earlier files.
                                val outFile = File(dir, "$id.dat")
                                writeFile(file, outFile)
                                log("Exported model $id (${outFile.name})")
                                count++
                            } else {
                                log("Model $id exists, but file data is null.")
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception is caught per ID so that one bad entry doesn't stop the
                        // rest of the range.
                        log("Failed to export model $id: ${e.message}")
                    }
                    // Integer division over the whole range; with minId 5 and total 16, ID 12
                    // gives (8 * 100) / 16 = 50.
                    val progress = (((id - minId + 1) * 100) / total).coerceIn(0, 100)
                    publish(progress)
                }
            }
            /**
             * Swing may batch several published values into one call, so only the newest
             * percentage is applied.
             */
            override fun process(chunks: MutableList<Int>) { progressBar.value = chunks.lastOrNull() ?: 0 }
            override fun done() {
                // Forced to 100 and the report button is re-enabled, whether or not every ID was
                // exported.
                progressBar.value = 100
                openLogButton.isEnabled = true
                log("Export complete: $count model(s) exported to ${dir.absolutePath}")
            }
        }.execute()
    }
    /**
     * Closes the library opened at construction, with its file handles.
     */
    override fun dispose() {
        cache.close()
        super.dispose()
    }
    /**
     * Each call overwrites data/logs/model_export_log.txt with the current log text. If the
     * desktop API is unsupported, the file is saved but not opened. Only IOException is caught
     * here.
     */
    private fun saveAndOpenLog() {
        try {
            val logDir = File("data/logs/").apply { mkdirs() }
            val logFile = File(logDir, "model_export_log.txt")
            logFile.writeText(logArea.text)
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(logFile)
        } catch (e: IOException) {
            log("Error saving or opening the log file: ${e.message}")
        }
    }
    /**
     * Callable from the worker thread because the append is queued onto the event dispatch thread,
     * where messages appear in call order. Moving the caret to the end scrolls the view to the
     * newest line.
     */
    internal fun log(msg: String) {
        SwingUtilities.invokeLater {
            logArea.append("$msg\n")
            logArea.caretPosition = logArea.document.length
        }
    }
    /**
     * Creates or truncates the target file, and use closes the stream even if the write fails;
     * exceptions reach the caller's catch.
     */
    internal fun writeFile(data: ByteArray, file: File) { FileOutputStream(file).use { it.write(data) } }
}
