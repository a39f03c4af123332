/*
 * Shows a cache as a lazily loaded tree of indices, archives and files, with a details pane, a log
 * and right-click actions that edit the cache. The tree starts with index nodes that hold
 * placeholder children; the will-expand listener swaps each placeholder for real archives or
 * files. populateTreeLazy rebuilds the index level after edits and keeps expansion and selection
 * by matching labels. Searches put a separate filtered model in view, built on the event thread
 * or, for file searches, in a SwingWorker. Menu items route to copyNode, pasteNode and
 * performAction, which write through cache.library, save, refresh the tree and report through
 * appendLog.
 */
package org.beldarex.rs3.feature

import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.util.SwingUtils
import org.beldarex.rs3.cache.CacheDelegate
import org.beldarex.rs3.cache.Indices
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/**
 * Builds and shows the whole window from its constructor, so creating an instance is all a caller
 * does; cachePath is opened once into cache and is also handed to the region transfer window.
 */
class FileManager(private val cachePath: String) : JFrame() {
    /**
     * Display names for single files, keyed by (index, archive, file) ids; loadHashNames fills it
     * from rows whose file column is not -1, and getNodeLabel reads it.
     */
    private val fileNames = mutableMapOf<Triple<Int, Int, Int>, String>()
    /**
     * Archive display names keyed by an archive's hashName value; getNodeLabel looks each
     * archive's hashName up here and uses 0 when the archive can't be found.
     */
    private val hashNames = mutableMapOf<Int, String>()

    /**
     * The handle through which every read and write reaches the cache; tree building, details and
     * all actions go through cache.library.
     */
    var cache = CacheDelegate(cachePath)
    /**
     * Quick-info line above the details pane; the tree's mouse-motion listener rewrites it for
     * whatever node is under the pointer.
     */
    private val tooltipLabel = JLabel()

    /**
     * Source of the last Copy as (index, archive, file), with archive and file null above their
     * level. It stays null until the first Copy, and pasteNode then only logs that the clipboard
     * is empty.
     */
    private var clipboardData: Triple<Int, Int?, Int?>? = null
    /**
     * Level string of the copied node, either "archive" or "file", because the index menu offers
     * no Copy; pasteNode matches it against the target level.
     */
    private var clipboardType: String? = null

    /**
     * DUMMY marks placeholder children that give a node an expand handle before its real children
     * are loaded.
     */
    private enum class Level { ROOT, INDEX, ARCHIVE, FILE, DUMMY }

    /**
     * Payload of every tree node. Ids are filled only down to the node's level, so an INDEX node
     * has just idx and a FILE node has all three; ROOT and DUMMY nodes carry no ids.
     */
    private data class NodeData(
        val level: Level,
        val idx: Int? = null,
        val arch: Int? = null,
        val file: Int? = null,
        val label: String
    ) {
        /**
         * JTree renders nodes through toString, and findNodeByPath compares these same strings, so
         * the label also serves as the identity used to restore expansion and selection.
         */
        override fun toString(): String = label
    }

    /**
     * The lazy tree's root and model are made once and reused; search results go into new models,
     * and populateTreeLazy puts this pair back in view.
     */
    private val rootNode = DefaultMutableTreeNode(NodeData(Level.ROOT, label = "Cache"))
    private val treeModel = DefaultTreeModel(rootNode)
    private val tree = JTree(treeModel)

    private val detailsTextArea = JTextArea()
    private val logTextArea = JTextArea()
    private val searchField = JTextField()
    private val searchTypeBox = JComboBox(arrayOf("All", "Index", "Archive", "File"))

    private val detailsScrollPane = JScrollPane(detailsTextArea)
    private val logScrollPane = JScrollPane(logTextArea)
    private val buttonPanel = JPanel()

    /**
     * Debounce timer: each restart pushes its single firing 300 ms later, and performFilter then
     * runs on the trimmed search text.
     */
    private var searchTimer: Timer? = null
    /**
     * The file search in progress, if any; it is cancelled before another search or a reset, and a
     * cancelled worker's done leaves the tree untouched.
     */
    private var searchWorker: SwingWorker<DefaultMutableTreeNode, Void>? = null

    init {
        tooltipLabel.font = Font("JetBrains Mono", Font.PLAIN, 12)
        tooltipLabel.foreground = Color(90, 90, 90)
        tooltipLabel.border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
        title = "File manager"
        defaultCloseOperation = DISPOSE_ON_CLOSE
        setSize(768, 600)
        layout = BorderLayout()
        WindowManager.register(this)

        // Listeners are attached before the tree is filled, so the first expansion already
        // triggers lazy loading.
        setupTree()

        val treePanel = JPanel(BorderLayout())
        setupSearchBar(treePanel)

        val treeScroll = JScrollPane(tree)
        // Preferred width 520 for the tree side; the split's resize weight below decides how extra
        // width is shared.
        treeScroll.preferredSize = Dimension(520, 0)
        treePanel.add(treeScroll, BorderLayout.CENTER)

        val rightPanel = buildRightPanel()

        // Builds the index level only; archives and files are read when their parent is first
        // expanded.
        populateTreeLazy()
        tree.isRootVisible = false
        tree.showsRootHandles = true

        val mainPanel = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, rightPanel)
        // resizeWeight 0.9 hands 90% of any extra width to the tree and 10% to the right panel.
        mainPanel.resizeWeight = 0.9
        mainPanel.dividerSize = 5

        add(mainPanel, BorderLayout.CENTER)
        // Names are read after the first tree build; that build makes only index labels, which use
        // neither name map, while archive and file labels are made later on expand and so pick the
        // names up.
        loadHashNames()
        // Passing null centers the window on the screen.
        setLocationRelativeTo(null)
        isVisible = true
    }

    /**
     * Only ids are recorded, so a paste copies whatever the source holds at paste time. The log
     * shows the deepest id present, e.g. archive 5 for an archive copy.
     */
    private fun copyNode(level: String, idx: Int, archId: Int?, fileId: Int?) {
        clipboardType = level
        clipboardData = Triple(idx, archId, fileId)
        appendLog("Copied $level ${fileId ?: archId ?: idx} to clipboard.")
    }

    /**
     * Pastes the clipboard onto the right-clicked node. A copied file can go onto an archive, or
     * onto a file, where that file's own archive becomes the target so the copy ends up as a
     * sibling; a copied archive can only go onto an index. Any other pairing just logs a message,
     * and exceptions from the cache are caught and logged.
     */
    private fun pasteNode(targetLevel: String, targetIdx: Int, targetArchId: Int?) {
        val clip = clipboardData ?: run {
            appendLog("Clipboard is empty.")
            return
        }
        val (srcIdx, srcArch, srcFile) = clip
        // copyNode always sets data and type together, so a null type here also means nothing was
        // copied.
        val type = clipboardType ?: return

        try {
            when {
                // Paste file -> archive (or file as sibling)
                type == "file" && (targetLevel == "archive" || targetLevel == "file") -> {
                    val table = cache.library.index(srcIdx)
                    val srcArchive = table.archive(srcArch!!) ?: return
                    val file = srcArchive.file(srcFile!!) ?: return
                    val data = file.data ?: return

                    val targetArchiveId =
                        if (targetLevel == "file") targetArchId
                        else targetArchId!!

                    // Look up target archive
                    val targetArchive = if (targetArchiveId != null)
                        cache.library.index(targetIdx).archive(targetArchiveId)
                    else null

                    // Suggests one past the highest file id in the target archive: ids 0, 1 and 4
                    // give 5, and a missing or empty archive gives -1 + 1 = 0.
                    val suggestedId = (targetArchive?.files()?.maxOfOrNull { it.id } ?: -1) + 1
                    val input = JOptionPane.showInputDialog(
                        null,
                        "Enter new file ID (default: $suggestedId):",
                        "Paste File",
                        JOptionPane.QUESTION_MESSAGE
                    )
                    // Cancelling the dialog or typing something that isn't an integer falls back
                    // to the suggestion, so "abc" pastes under the suggested id; an id that
                    // already exists is passed to put as given.
                    val newId = input?.toIntOrNull() ?: suggestedId

                    if (targetArchiveId != null) {
                        cache.library.put(targetIdx, targetArchiveId, newId, data)
                    }
                    appendLog("Pasted copied file as new file $newId into archive $targetArchiveId (index $targetIdx)")
                }

                // Paste archive -> index
                type == "archive" && targetLevel == "index" -> {
                    val table = cache.library.index(srcIdx)
                    val srcArchive = table.archive(srcArch!!)

                    // Ask for new archive ID
                    val targetIndex = cache.library.index(targetIdx)
                    // Same rule for archives: the highest archive id in the target index plus one,
                    // or 0 for an index with no archives.
                    val suggestedId = (targetIndex.archives().maxOfOrNull { it.id } ?: -1) + 1
                    val input = JOptionPane.showInputDialog(
                        null,
                        "Enter new archive ID (default: $suggestedId):",
                        "Paste Archive",
                        JOptionPane.QUESTION_MESSAGE
                    )
                    val newArchId = input?.toIntOrNull() ?: suggestedId

                    // Files keep their ids inside the new archive; files with no data are skipped,
                    // and a missing source archive puts nothing.
                    srcArchive?.files()?.forEach { f ->
                        val data = f.data ?: return@forEach
                        cache.library.put(targetIdx, newArchId, f.id, data)
                    }
                    appendLog("Pasted copied archive as new archive $newArchId into index $targetIdx")
                }

                else -> {
                    appendLog("Invalid paste target: cannot paste $type into $targetLevel.")
                }
            }

            // Save and refresh
            cache.library.index(targetIdx).update()
            populateTreeLazy()

        } catch (e: Exception) {
            appendLog("Paste failed: ${e.message}")
        }
    }

    /**
     * Reads the bundled tab-separated names table from the classpath; when the resource is missing
     * both name maps stay empty and labels show bare ids.
     */
    private fun loadHashNames() {
        val resourceStream = javaClass.getResourceAsStream("/names.csv") ?: return
        resourceStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (line.startsWith("#") || line.isBlank()) return@forEach
                val parts = line.split("\t")
                // Rows with fewer than five fields or a non-numeric index, archive or file column
                // are skipped; only the hash column may fail to parse.
                if (parts.size < 5) return@forEach
                val idx = parts[0].toIntOrNull() ?: return@forEach
                val arch = parts[1].toIntOrNull() ?: return@forEach
                val fileId = parts[2].toIntOrNull() ?: return@forEach
                val hash = parts[3].toIntOrNull()
                val name = parts[4].trim()
                // A file column of -1 with a numeric hash names an archive by hash, e.g. the row
                // 2, 5, -1, 123, foo stores hashNames[123] = "foo"; any other row names one file
                // by its three ids, and a repeated key keeps the last row read.
                if (fileId == -1 && hash != null) {
                    hashNames[hash] = name
                } else {
                    fileNames[Triple(idx, arch, fileId)] = name
                }
            }
        }
    }

    /**
     * Wires the tree's listeners: right-click menus, details on selection, lazy loading on expand,
     * and hover text.
     */
    private fun setupTree() {
        tree.isRootVisible = false
        tree.showsRootHandles = true

        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                // Clicks that land on no row do nothing; otherwise the row is selected first, so
                // the details pane shows the node the menu will act on.
                val path = tree.getPathForLocation(e.x, e.y) ?: return
                val node = path.lastPathComponent as? DefaultMutableTreeNode ?: return
                tree.selectionPath = path
                // isPopupTrigger on release depends on the platform; the right-button check makes
                // the menu open wherever the release is reported.
                if (e.isPopupTrigger || SwingUtilities.isRightMouseButton(e)) showPopup(node, e.x, e.y)
            }
        })

        tree.selectionModel.addTreeSelectionListener { event ->
            val node = event.path.lastPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            updateDetails(node)
        }

        tree.addTreeWillExpandListener(object : TreeWillExpandListener {
            // Will-expand fires before the rows appear, so the placeholder is replaced with real
            // children first; only INDEX and ARCHIVE nodes load anything.
            override fun treeWillExpand(event: TreeExpansionEvent) {
                val node = event.path.lastPathComponent as? DefaultMutableTreeNode ?: return
                val ud = node.userObject
                if (ud is NodeData) {
                    when (ud.level) {
                        Level.INDEX -> loadArchivesForIndex(node, ud.idx!!)
                        Level.ARCHIVE -> loadFilesForArchive(node, ud.idx!!, ud.arch!!)
                        else -> {}
                    }
                }
            }

            override fun treeWillCollapse(event: TreeExpansionEvent) {}
        })

        tree.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                val path = tree.getPathForLocation(e.x, e.y)
                val node = path?.lastPathComponent as? DefaultMutableTreeNode
                val data = node?.userObject as? NodeData
                tooltipLabel.text = when {
                    data == null -> ""
                    data.level == Level.INDEX -> "Index ${data.idx} \u2013 double-click to expand archives."
                    data.level == Level.ARCHIVE -> "Archive ${data.arch} \u2013 right-click for actions."
                    data.level == Level.FILE -> "File ${data.file} \u2013 right-click to show pop-up menu."
                    else -> ""
                }
            }
        })
    }

    /**
     * Two search paths exist: every text edit calls filterTree at once, while a change of search
     * type or Escape restarts the timer, which later runs performFilter.
     */
    private fun setupSearchBar(treePanel: JPanel) {
        val topPanel = JPanel(BorderLayout(7, 0))
        searchTypeBox.font = searchTypeBox.font.deriveFont(13f)
        searchField.font = searchField.font.deriveFont(13f)
        val inputPanel = JPanel(BorderLayout(7, 0))
        inputPanel.add(searchTypeBox, BorderLayout.WEST)
        inputPanel.add(searchField, BorderLayout.CENTER)
        with(SwingUtils) { searchField.setTextPrompt("Search by name or id...") }
        topPanel.add(inputPanel, BorderLayout.CENTER)
        treePanel.add(topPanel, BorderLayout.NORTH)
        val delay = 300
        searchTimer = Timer(delay) {
            performFilter(searchField.text.trim())
        }
        searchTimer?.isRepeats = false
        searchField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = filterTree(searchField.text.trim())
            override fun removeUpdate(e: DocumentEvent) = filterTree(searchField.text.trim())
            override fun changedUpdate(e: DocumentEvent) = filterTree(searchField.text.trim())
        })
        searchTypeBox.addActionListener {
            searchTimer?.restart()
        }
        searchField.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    // Clearing the text also fires the document listener, so filterTree sees an
                    // empty query and restores the lazy tree in addition to the timer's run.
                    searchField.text = ""
                    searchTimer?.restart()
                }
            }
        })
    }

    /**
     * Builds the right side: hover label and details on top, log below in a vertical split, and a
     * row of buttons that each open a separate tool window.
     */
    private fun buildRightPanel(): JPanel {
        val rightPanel = JPanel(BorderLayout())
        rightPanel.preferredSize = Dimension(256, 0)

        tooltipLabel.text = "Hover over items in the tree to see quick info."

        detailsTextArea.isEditable = false
        detailsTextArea.lineWrap = true
        detailsTextArea.wrapStyleWord = true
        detailsTextArea.font = detailsTextArea.font.deriveFont(13f)
        detailsScrollPane.border = BorderFactory.createTitledBorder("Details")
        detailsScrollPane.minimumSize = Dimension(100, 200)

        val detailsContainer = JPanel(BorderLayout())
        detailsContainer.add(tooltipLabel, BorderLayout.NORTH)
        detailsContainer.add(detailsScrollPane, BorderLayout.CENTER)

        logTextArea.isEditable = false
        logTextArea.lineWrap = false
        logTextArea.wrapStyleWord = false
        logTextArea.font = logTextArea.font.deriveFont(13f)
        logScrollPane.border = BorderFactory.createTitledBorder("Logs")
        logScrollPane.minimumSize = Dimension(100, 100)
        logScrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
        logScrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED

        val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, detailsContainer, logScrollPane)
        // resizeWeight 0.6 gives the details 60% of any extra height and the log 40%.
        splitPane.resizeWeight = 0.6
        splitPane.dividerSize = 7
        splitPane.isOneTouchExpandable = true

        rightPanel.add(splitPane, BorderLayout.CENTER)

        buttonPanel.layout = BoxLayout(buttonPanel, BoxLayout.X_AXIS)

        val openRs2Button = JButton("OpenRS2")
        openRs2Button.addActionListener {
            SwingUtils.openWebPage("https://archive.openrs2.org/")
        }

        val indexTransferButton = JButton("IDX transfer").apply {
            addActionListener {
                IndexTransfer()
            }
        }
        val regionTransferButton = JButton("Region transfer").apply {
            addActionListener {
                RegionTransfer(cachePath)
            }
        }

        val colorPickerButton = JButton("Color Picker").apply {
            addActionListener {
                SwingUtilities.invokeLater {
                    ColorPicker().isVisible = true
                }
            }
        }

        openRs2Button.isEnabled = true
        indexTransferButton.isEnabled = true
        regionTransferButton.isEnabled = true
        colorPickerButton.isEnabled = true

        openRs2Button.toolTipText =
            "Extract the entire cache or only the selected indices.\n" +
                    "Creates a folder with exported archives, plus JSON and CSV manifests."

        indexTransferButton.toolTipText =
            "Transfer any index between caches (If you want to transfer an index that does not exist on your cache, " +
                    "you must create a empty one by right-clicking on the list on the left)"

        regionTransferButton.toolTipText = "Transfer regions between caches"
        colorPickerButton.toolTipText = "Check rs colors"

        // BoxLayout stretches components up to their maximum size, so the cap keeps each button at
        // most 125 by 25; the struts add 5 px gaps.
        listOf(openRs2Button, indexTransferButton, regionTransferButton, colorPickerButton).forEach { btn ->
            btn.maximumSize = Dimension(125, 25)
            btn.alignmentY = Component.CENTER_ALIGNMENT
            btn.alignmentX = Component.CENTER_ALIGNMENT
            buttonPanel.add(btn)
            buttonPanel.add(Box.createHorizontalStrut(5))
        }

        rightPanel.add(buttonPanel, BorderLayout.SOUTH)
        return rightPanel
    }

    /**
     * Builds a node's label, choosing the level by which ids are given. A file label adds its
     * fileNames entry, e.g. (2, 5, 3) with a stored name "x" becomes "File 3 (x)"; an archive
     * label adds the hashNames entry for the archive's hashName; an index label adds
     * Indices.getName when non-empty. A file id without an archive id yields the index label.
     */
    private fun getNodeLabel(idx: Int, arch: Int? = null, file: Int? = null): String {
        return if (file != null && arch != null) {
            val fileName = fileNames[Triple(idx, arch, file)]
            if (!fileName.isNullOrEmpty()) "File $file ($fileName)" else "File $file"
        } else if (arch != null) {
            val archive = cache.library.index(idx).archive(arch)
            val archiveHash = archive?.hashName ?: 0
            val name = hashNames[archiveHash]
            "Archive $arch${if (!name.isNullOrEmpty()) " ($name)" else ""}"
        } else {
            val indexName = Indices.getName(idx)
            "Index $idx${if (!indexName.isNullOrEmpty()) " ($indexName)" else ""}"
        }
    }

    /**
     * Synchronous search that walks every index, archive and file and compares lowercased labels,
     * so case is ignored. A file is kept when its label contains the query; an archive when its
     * own label or a kept file matches; an index when its own label or any archive or file label
     * under it matches. Kept nodes hold only matching descendants, so an archive matched by its
     * label alone shows no children.
     */
    private fun filterTree(query: String) {
        val trimmed = query.trim()
        // if query empty, restore original lazy model
        if (trimmed.isEmpty()) {
            // An empty query cancels any file search and queues the lazy tree's rebuild instead of
            // filtering.
            searchWorker?.cancel(true)
            SwingUtilities.invokeLater { populateTreeLazy() }
            return
        }
        val filteredRoot = DefaultMutableTreeNode(NodeData(Level.ROOT, label = "Cache"))
        val searchType = searchTypeBox.selectedItem as String
        val qLower = trimmed.lowercase()
        for (idx in cache.library.indices()) {
            // Build index node but only attach archives/files that match
            val indexLabel = getNodeLabel(idx.id)
            val indexNode = DefaultMutableTreeNode(NodeData(Level.INDEX, idx = idx.id, label = indexLabel))
            var indexMatch = indexLabel.lowercase().contains(qLower)
            for (arch in idx.archives()) {
                val archLabel = getNodeLabel(idx.id, arch.id)
                val archNode = DefaultMutableTreeNode(NodeData(Level.ARCHIVE, idx = idx.id, arch = arch.id, label = archLabel))
                var archMatch = archLabel.lowercase().contains(qLower)
                // check every file label of the archive
                for (file in arch.files()) {
                    val fileLabel = getNodeLabel(idx.id, arch.id, file.id)
                    if (fileLabel.lowercase().contains(qLower)) {
                        archNode.add(DefaultMutableTreeNode(NodeData(Level.FILE, idx = idx.id, arch = arch.id, file = file.id, label = fileLabel)))
                        archMatch = true
                    }
                }
                if (archMatch || (searchType == "All" && archLabel.lowercase().contains(qLower))) indexNode.add(archNode)
                if (archMatch) indexMatch = true
            }
            if (indexMatch || (searchType == "All" && indexLabel.lowercase().contains(qLower))) filteredRoot.add(indexNode)
        }
        // The finished tree replaces the model only once the whole walk is done, on the event
        // thread.
        SwingUtilities.invokeLater {
            // Replacing tree.model detaches the tree from treeModel/rootNode until
            // populateTreeLazy sets it back.
            tree.model = DefaultTreeModel(filteredRoot)
            tree.isRootVisible = false
            tree.showsRootHandles = true
            expandAllNodes(tree)
        }
    }

    /**
     * Timer-driven search. The File type runs in a worker; the other types build their tree right
     * here on the event thread, where the timer fires.
     */
    private fun performFilter(query: String) {
        // Any earlier worker is cancelled first, so its done returns without touching the tree.
        searchWorker?.cancel(true)
        searchWorker = null

        if (query.isEmpty()) {
            populateTreeLazy()
            return
        }

        val searchType = (searchTypeBox.selectedItem as? String) ?: "All"

        if (searchType == "File") {
            startFileSearchWorker(query)
        } else {
            val filteredRoot = buildFilteredModelNonFile(query, searchType)
            SwingUtilities.invokeLater {
                tree.model = DefaultTreeModel(filteredRoot)
                tree.isRootVisible = false
                tree.showsRootHandles = true
                expandFilteredResults(1000)
            }
        }
    }

    /**
     * Builds the filtered tree for non-file search types from ids alone: index labels are "Index
     * id (name)", archive labels "Archive id" with no hash names, and no file nodes are made. When
     * the index label contains the query all its archives are listed; otherwise only archives
     * whose label contains it, so "7" matches Archive 7, 17 and 70.
     */
    private fun buildFilteredModelNonFile(query: String, searchType: String): DefaultMutableTreeNode {
        val filteredRoot = DefaultMutableTreeNode(NodeData(Level.ROOT, label = "Cache"))
        val lower = query.lowercase()
        for (idx in cache.library.indices()) {
            val indexName = Indices.getName(idx.id)
            val indexLabel = "Index ${idx.id} ($indexName)"
            var indexAdded = false
            val indexNode = DefaultMutableTreeNode(NodeData(Level.INDEX, idx = idx.id, label = indexLabel))
            for (arch in idx.archives()) {
                val archLabel = "Archive ${arch.id}"
                val matchesArch = archLabel.lowercase().contains(lower)
                if (indexLabel.lowercase().contains(lower) || (searchType == "All" && indexLabel.lowercase()
                        .contains(lower)) || matchesArch
                ) {
                    indexNode.add(DefaultMutableTreeNode(NodeData(Level.ARCHIVE, idx = idx.id, arch = arch.id, label = archLabel)))
                indexAdded = true
                    }
            }
            // An index that matched by label but listed no archives still appears, with a
            // placeholder child, for the All and Index types.
            if (!indexAdded && indexLabel.lowercase().contains(lower)) {
                if (searchType == "All" || searchType == "Index") {
                    indexNode.add(DefaultMutableTreeNode(NodeData(Level.DUMMY, label = "...")))
                    indexAdded = true
                }
            }
            if (indexAdded) filteredRoot.add(indexNode)
        }
        return filteredRoot
    }

    /**
     * Searches file labels in the background; isCancelled is checked at each index, archive and
     * file, so a cancelled walk stops at its next step.
     */
    private fun startFileSearchWorker(query: String) {
        val qLower = query.lowercase()
        searchWorker = object : SwingWorker<DefaultMutableTreeNode, Void>() {
            override fun doInBackground(): DefaultMutableTreeNode {
                val root = DefaultMutableTreeNode(NodeData(Level.ROOT, label = "Cache"))
                for (idx in cache.library.indices()) {
                    if (isCancelled) break
                    var indexNode: DefaultMutableTreeNode? = null
                    val indexLabel = getNodeLabel(idx.id)
                    for (arch in idx.archives()) {
                        if (isCancelled) break
                        var archNode: DefaultMutableTreeNode? = null
                        for (file in arch.files()) {
                            if (isCancelled) break
                            val fileLabel = getNodeLabel(idx.id, arch.id, file.id)
                            if (fileLabel.lowercase().contains(qLower)) {
                                // Index and archive nodes are created only when the first matching
                                // file turns up, so the result holds only branches that lead to a
                                // match.
                                if (indexNode == null) indexNode = DefaultMutableTreeNode(
                                    NodeData(Level.INDEX, idx = idx.id, label = indexLabel)
                                )
                                if (archNode == null) {
                                    val archLabel = getNodeLabel(idx.id, arch.id)
                                    archNode = DefaultMutableTreeNode(NodeData(Level.ARCHIVE, idx = idx.id, arch = arch.id, label = archLabel))
                                }
                                archNode.add(DefaultMutableTreeNode(NodeData(Level.FILE, idx = idx.id, arch = arch.id, file = file.id, label = fileLabel)))
                            }
                        }
                        if (archNode != null) indexNode?.add(archNode)
                    }
                    if (indexNode != null) root.add(indexNode)
                }
                return root
            }
            // done runs on the event thread; a cancelled worker, or one whose get() throws, leaves
            // the current tree as it is.
            override fun done() {
                if (isCancelled) return
                val result = try { get() } catch (e: Exception) { null } ?: return
                SwingUtilities.invokeLater {
                    tree.model = DefaultTreeModel(result)
                    tree.isRootVisible = false
                    tree.showsRootHandles = true
                    expandFilteredResults(1000)
                }
            }
        }
        searchWorker?.execute()
    }

    private fun expandAllNodes(tree: JTree) {
        // rowCount is read on each pass, so the rows that an expansion adds are expanded too.
        var i = 0
        while (i < tree.rowCount) {
            tree.expandRow(i++)
        }
    }

    /**
     * Expands INDEX and ARCHIVE rows, and any row whose node holds no NodeData, from top to
     * bottom; rowCount is reread, so rows revealed by an expansion are visited too. Every counted
     * row adds one, file rows included, and the limit check comes first, so with the default of
     * 1000 the walk stops after 1001 counted rows.
     */
    private fun expandFilteredResults(limitRows: Int = 1000) {
        SwingUtilities.invokeLater {
            var expanded = 0
            var i = 0
            while (i < tree.rowCount) {
                if (expanded > limitRows) break
                val p = tree.getPathForRow(i++) ?: continue
                val node = p.lastPathComponent as? DefaultMutableTreeNode ?: continue
                val ud = node.userObject
                if (ud is NodeData) {
                    if (ud.level == Level.INDEX || ud.level == Level.ARCHIVE) tree.expandPath(p)
                } else tree.expandPath(p)
                expanded++
            }
        }
    }

    /**
     * Rebuilds only the index level and reuses the single rootNode/treeModel pair, so expanded and
     * selected paths must be captured before removeAllChildren discards the old nodes. The pair is
     * shown again, so an edit or a cleared search leaves no filtered model in view.
     */
    private fun populateTreeLazy() {
        // Paths come from whichever model is in view, possibly a filtered one; they are matched
        // back into rootNode by label.
        val expanded = collectExpandedPaths()
        val selected = tree.selectionPath
        rootNode.removeAllChildren()

        for (idx in cache.library.indices()) {
            val indexLabel = getNodeLabel(idx.id)
            val indexNode = DefaultMutableTreeNode(NodeData(Level.INDEX, idx = idx.id, label = indexLabel))

            // if index has any archives, add dummy
            // Indices with archives get a placeholder child so the tree shows an expand handle;
            // the real archives are loaded by the will-expand listener the first time the node
            // opens.
            if (idx.archives().isNotEmpty()) {
                indexNode.add(DefaultMutableTreeNode(NodeData(Level.DUMMY, label = "...")))
            }
            rootNode.add(indexNode)
        }

        // Setting the model back matters after a search, since every search replaces tree.model
        // with its own.
        tree.model = treeModel
        treeModel.reload()
        // Paths were collected in row order, parents before children, so expanding an index fires
        // the will-expand listener and loads its archives before any archive path under it is
        // looked up.
        restoreExpandedPaths(expanded)

        // The selection is restored by label path; if no node has the same labels any more,
        // nothing is selected.
        selected?.let { sel ->
            findNodeByPath(sel, rootNode)?.let { newNode ->
                tree.selectionPath = TreePath(newNode.path)
            }
        }
    }

    /**
     * Replaces the placeholder under an index with its archives, giving each archive that has
     * files its own placeholder. A node with no children counts as not loaded. reload tells
     * treeModel that this subtree changed.
     */
    private fun loadArchivesForIndex(indexNode: DefaultMutableTreeNode, idx: Int) {
        val firstChild = if (indexNode.childCount > 0) indexNode.getChildAt(0) as? DefaultMutableTreeNode else null
        val firstData = firstChild?.userObject
        // Already loaded unless the first child is the placeholder
        if (firstData is NodeData && firstData.level != Level.DUMMY) return
        indexNode.removeAllChildren()
        val index = cache.library.index(idx)
        for (arch in index.archives()) {
            val archNode = DefaultMutableTreeNode(NodeData(Level.ARCHIVE, idx = idx, arch = arch.id, label = getNodeLabel(idx, arch.id)))
            if (arch.files().isNotEmpty()) {
                archNode.add(DefaultMutableTreeNode(NodeData(Level.DUMMY, label = "\u2026")))
            }
            indexNode.add(archNode)
        }
        treeModel.reload(indexNode)
    }

    /**
     * Replaces an archive's placeholder with one node per file; a missing archive leaves the node
     * empty, and a node with no children counts as not loaded.
     */
    private fun loadFilesForArchive(archNode: DefaultMutableTreeNode, idx: Int, archId: Int) {
        val firstChild = if (archNode.childCount > 0) archNode.getChildAt(0) as? DefaultMutableTreeNode else null
        val firstData = firstChild?.userObject
        // Already loaded unless the first child is the placeholder
        if (firstData is NodeData && firstData.level != Level.DUMMY) return
        archNode.removeAllChildren()
        val archive = cache.library.index(idx).archive(archId)
        archive?.files()?.forEach { file ->
            archNode.add(DefaultMutableTreeNode(NodeData(Level.FILE, idx = idx, arch = archId, file = file.id, label = getNodeLabel(idx, archId,file.id))))
        }
        treeModel.reload(archNode)
    }

    /**
     * Only visible rows are checked, so expanded nodes hidden inside a collapsed parent are not
     * captured.
     */
    private fun collectExpandedPaths(): List<TreePath> {
        val expanded = mutableListOf<TreePath>()
        for (i in 0 until tree.rowCount) {
            val p = tree.getPathForRow(i) ?: continue
            if (tree.isExpanded(p)) expanded.add(p)
        }
        return expanded
    }

    private fun restoreExpandedPaths(expanded: List<TreePath>) {
        expanded.forEach { p ->
            findNodeByPath(p, rootNode)?.let { tree.expandPath(TreePath(it.path)) }
        }
    }

    /**
     * Follows an old path by label through the current tree, depth-first; the first label must
     * match the root's, which is "Cache" in every model built here. Among siblings with the same
     * label, the first one in order that leads to a full match wins.
     */
    private fun findNodeByPath(oldPath: TreePath, currentRoot: DefaultMutableTreeNode): DefaultMutableTreeNode? {
        val labels = oldPath.path.map { (it as DefaultMutableTreeNode).toString() }
        if (labels.isEmpty()) return null
        fun recurse(node: DefaultMutableTreeNode, idx: Int): DefaultMutableTreeNode? {
            if (node.toString() != labels[idx]) return null
            if (idx == labels.lastIndex) return node
            for (i in 0 until node.childCount) {
                val res = recurse(node.getChildAt(i) as DefaultMutableTreeNode, idx + 1)
                if (res != null) return res
            }
            return null
        }
        return recurse(currentRoot, 0)
    }

    private fun showPopup(node: DefaultMutableTreeNode, x: Int, y: Int) {
        val menu = JPopupMenu()
        val ud = node.userObject
        val text = node.toString()
        // The level comes from the node's NodeData, else from the label's leading word;
        // placeholders match neither and get no menu.
        val level = when {
            ud is NodeData && ud.level == Level.FILE -> "file"
            ud is NodeData && ud.level == Level.ARCHIVE -> "archive"
            ud is NodeData && ud.level == Level.INDEX -> "index"
            text.startsWith("File") -> "file"
            text.startsWith("Archive") -> "archive"
            text.startsWith("Index") -> "index"
            else -> return
        }

        val actions = when (level) {
            "index" -> listOf("Add", "Export", "Paste")
            "archive" -> listOf("Add", "Export", "Replace", "Remove", "Copy", "Paste")
            "file" -> listOf("Add", "Export", "Replace", "Remove", "Copy", "Paste")
            else -> emptyList()
        }

        // Ids come from NodeData when set and otherwise from the label text, e.g. "Archive 12 (x)"
        // yields archive 12.
        val idxId = (ud as? NodeData)?.idx ?: Regex("""Index\s+(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()
        val archId = (ud as? NodeData)?.arch ?: Regex("""Archive\s+(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()
        val fileId = (ud as? NodeData)?.file ?: Regex("""File\s+(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()

        actions.forEach { action ->
            val item = JMenuItem(action)
            item.addActionListener {
                when (action.lowercase()) {
                    "copy" -> {
                        val idx = idxId ?: return@addActionListener
                        copyNode(level, idx, archId, fileId)
                    }
                    "paste" -> {
                        val idx = idxId ?: return@addActionListener
                        pasteNode(level, idx, archId)
                    }
                    else -> {
                        // Copy and Paste without an index id do nothing, while every other action
                        // throws here instead.
                        val idx = idxId ?: throw IllegalArgumentException("Index not found")
                        performAction(level, action.lowercase(), idx, archId, fileId)
                    }
                }
            }
            menu.add(item)
        }

        // Height is fixed at 25 px per item: the six-item menus get 150 px and the index menu 75
        // px.
        menu.preferredSize = Dimension(140, menu.componentCount * 25)
        menu.show(tree, x, y)
    }

    /**
     * Directory picker on a save dialog; returns null when cancelled.
     */
    private fun chooseDirectory(title: String): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        return if (chooser.showSaveDialog(this@FileManager) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }

    private fun chooseFile(title: String): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.FILES_ONLY
        }
        return if (chooser.showOpenDialog(this@FileManager) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }

    /**
     * Runs a menu action for the given level. Exports write from a SwingWorker, log progress
     * through publish and report the outcome in logExport; the other actions write through
     * cache.library and then save the index, or the whole library for index actions. Exceptions
     * are logged, and each action but export refreshes the tree in the finally block.
     */
    private fun performAction(level: String, action: String, idx: Int, archId: Int?, fileId: Int?) {
        try {
            when(level) {
                "archive" -> {
                    when(action) {
                        "export" -> {
                            val chooser = JFileChooser().apply {
                                dialogTitle = "Export archive $archId"
                                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                            }
                            if (chooser.showSaveDialog(tree) != JFileChooser.APPROVE_OPTION) return

                            val baseDir = chooser.selectedFile
                            val targetDir = File(baseDir, "$archId").apply { mkdirs() }

                            object : SwingWorker<Unit, String>() {
                                override fun doInBackground() {
                                    val table = cache.library.index(idx)
                                    val archive = table.archive(archId!!) ?: error("Archive $archId not found.")
                                    val files = archive.files()

                                    // An empty archive only logs a note; files without data are
                                    // skipped without one.
                                    if (files.isEmpty()) {
                                        publish("Archive $archId is empty.")
                                        return
                                    }

                                    files.forEach { f ->
                                        val data = f.data ?: return@forEach
                                        val outFile = File(targetDir, "${f.id}.dat")
                                        outFile.writeBytes(data)
                                        publish("Exported file ${f.id} (${data.size} bytes)")
                                    }
                                }

                                override fun process(chunks: MutableList<String>) {
                                    chunks.forEach { appendLog(it) }
                                }

                                override fun done() = logExport(this, "Archive $archId exported successfully to ${targetDir.absolutePath}")
                            }.execute()
                        }
                        "remove" -> {
                            cache.library.remove(idx, archId!!)
                            appendLog("Removed Archive $archId from Index $idx")
                        }
                        "add" -> {
                            val dir = chooseDirectory("Select folder") ?: return
                            // The new archive takes the highest id plus one; the folder's entries
                            // become files 0, 1, 2 in the order listFiles returns them, which is
                            // not sorted.
                            val newId = (cache.library.index(idx).archives().maxOfOrNull { it.id } ?: -1) + 1
                            dir.listFiles()?.forEachIndexed { i, f -> cache.library.put(idx, newId, i, Files.readAllBytes(f.toPath())) }
                            appendLog("Added new Archive $newId to Index $idx")
                        }
                        "replace" -> {
                            val dir = chooseDirectory("Select folder") ?: return
                            // The folder is read before the archive is removed, so a read failure
                            // leaves the archive as it was.
                            val files = dir.listFiles()?.map { Files.readAllBytes(it.toPath()) }
                            cache.library.remove(idx, archId!!)
                            // Files are renumbered from 0 in listing order, so the archive keeps
                            // its id but not its old file ids.
                            files?.forEachIndexed { i, data -> cache.library.put(idx, archId, i, data) }
                            appendLog("Replaced Archive $archId in Index $idx")
                        }
                    }
                    cache.library.index(idx).update()
                }
                "file" -> {
                    // File actions need the parent archive; if it is gone the action returns at
                    // once, and the finally block still refreshes the tree.
                    val arch = cache.library.index(idx).archive(archId!!) ?: return
                    when (action) {
                        "export" -> {
                            val chooser = JFileChooser().apply {
                                dialogTitle = "Export file $fileId"
                                selectedFile = File("$fileId.dat")
                                fileSelectionMode = JFileChooser.FILES_ONLY
                            }
                            if (chooser.showSaveDialog(tree) != JFileChooser.APPROVE_OPTION) return

                            val outFile = chooser.selectedFile
                            object : SwingWorker<Unit, String>() {
                                override fun doInBackground() {
                                    // Data is read when the worker runs; a missing file or one
                                    // without data fails the worker, and logExport reports that
                                    // message.
                                    val data = fileId?.let { arch.file(it) }?.data ?: error("File $fileId has no data.")
                                    outFile.writeBytes(data)
                                }

                                override fun done() = logExport(this, "File $fileId exported successfully to ${outFile.absolutePath}")
                            }.execute()
                        }
                        "remove" -> {
                            cache.library.remove(idx, archId, fileId!!)
                            appendLog("Removed File $fileId from Archive $archId")
                            cache.library.index(idx).update()
                            populateTreeLazy()
                        }
                        "add" -> {
                            val f = chooseFile("Select file") ?: return
                            // The added file takes the highest file id in the archive plus one, or
                            // 0 in an empty archive.
                            val newFileId = (arch.files().maxOfOrNull { it.id } ?: -1) + 1
                            cache.library.put(idx, archId, newFileId, Files.readAllBytes(f.toPath()))
                            appendLog("Added File $newFileId to Archive $archId")
                            cache.library.index(idx).update()
                            populateTreeLazy()
                        }
                        "replace" -> {
                            val f = chooseFile("Select file") ?: return
                            cache.library.put(idx, archId, fileId!!, Files.readAllBytes(f.toPath()))
                            appendLog("Replaced File $fileId in Archive $archId")
                            cache.library.index(idx).update()
                            populateTreeLazy()
                        }
                    }
                }
                "index" -> {
                    when(action) {
                        "export" -> {
                            val chooser = JFileChooser().apply {
                                dialogTitle = "Export index $idx"
                                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                            }
                            if (chooser.showSaveDialog(tree) != JFileChooser.APPROVE_OPTION) return

                            val baseDir = chooser.selectedFile
                            val targetDir = File(baseDir, "$idx").apply { mkdirs() }

                            object : SwingWorker<Unit, String>() {
                                override fun doInBackground() {
                                    val index = cache.library.index(idx)
                                    // archive(id) reads an archive's files; archives() alone
                                    // leaves them without data.
                                    for (arch in index.archives().mapNotNull { index.archive(it.id) }) {
                                        val archDir = File(targetDir, "${arch.id}").apply { mkdirs() }
                                        for (f in arch.files()) {
                                            val data = f.data ?: continue
                                            val outFile = File(archDir, "${f.id}.dat")
                                            outFile.writeBytes(data)
                                            publish("Exported file ${f.id} from archive ${arch.id}")
                                        }
                                    }
                                }

                                override fun process(chunks: MutableList<String>) {
                                    chunks.forEach { appendLog(it) }
                                }

                                override fun done() = logExport(this, "Index $idx exported successfully to ${targetDir.absolutePath}")
                            }.execute()
                        }

                        "add" -> {
                            val dir = chooseDirectory("Select folder containing new Index") ?: return
                            // The new index's id is taken as the current count of indices, so puts
                            // target id 3 when indices 0, 1 and 2 exist. Archive ids are positions
                            // in the folder listing, plain files included, so entries a/, notes,
                            // b/ become archives 0 and 2; file ids are positions within each
                            // subfolder.
                            val newIndexId = cache.library.indices().size
                            // createIndex leaves the new index without the gzip compressor its
                            // type names, so its table could not be read after a reload; flagged,
                            // so the table is written even when the folder holds no archives.
                            cache.library.createIndex().apply { compressor = cache.library.compressors.gzip; flag() }

                            dir.listFiles()?.forEachIndexed { archId, archFolder ->
                                if (archFolder.isDirectory) {
                                    archFolder.listFiles()?.forEachIndexed { fileId, f ->
                                        cache.library.put(newIndexId, archId, fileId, Files.readAllBytes(f.toPath()))
                                    }
                                }
                            }

                            appendLog("Added new index $newIndexId with data from folder ${dir.name}")
                        }
                    }
                    // Saves the whole library after any index action.
                    cache.library.update()
                }
            }
        } catch (e: Exception) {
            appendLog("Error during $action: ${e.message}")
        } finally {
            // Runs on every path but export, including an early return from a cancelled chooser
            // and after a logged error.
            if (action != "export") populateTreeLazy()
        }
    }

    /**
     * Fills the details pane for the selected node from fresh cache reads. Sizes are sums of file
     * data lengths, counting missing data as 0. For indices and archives "Hash" is the object's
     * hashCode, while for files it prints the stored hashName.
     */
    private fun updateDetails(node: DefaultMutableTreeNode) {
        val ud = node.userObject
        val sb = StringBuilder()
        if (ud is NodeData) {
            val idx: Int? = ud.idx
            val arch: Int? = ud.arch
            val file: Int? = ud.file
            if (ud.level == Level.INDEX && idx != null) {
                val index = cache.library.index(idx)
                sb.append("Index $idx\n")
                sb.append("Archives: ${index.archives().size}\n")
                sb.append("Total size: ${index.archives().sumOf { it.files().sumOf { f -> f.data?.size ?: 0 } }} bytes\n")
                sb.append("Version: ${index.revision}\n")
                sb.append("CRC: ${index.crc}\n")
                sb.append("Hash: ${index.hashCode()}\n")
                sb.append("Compression type: ${index.compressionType}\n")
            } else if (ud.level == Level.ARCHIVE && idx != null && arch != null) {
                val archive = cache.library.index(idx).archive(arch)
                sb.append("Archive $arch\n")
                sb.append("Total size: ${archive?.files()?.sumOf { it.data?.size ?: 0 } ?: 0} bytes\n")
                sb.append("Version: ${archive?.revision}\n")
                sb.append("CRC: ${archive?.crc}\n")
                sb.append("Hash: ${archive?.hashCode()}\n")
            } else if (ud.level == Level.FILE && idx != null && arch != null && file != null) {
                val archive = cache.library.index(idx).archive(arch)
                val f = archive?.file(file)
                sb.append("File $file\n")
                sb.append("Size: ${f?.data?.size ?: 0} bytes\n")
                sb.append("Hash: ${f?.hashName}\n")
                sb.append("Parent archive size: ${archive?.files()?.sumOf { it.data?.size ?: 0 } ?: 0} bytes\n")
                sb.append("Parent archive files: ${archive?.files()?.size ?: 0}\n")
            } else {
                sb.append("Select an index, Archive or File to see details.\nUse right-click on any node to add, remove or export.\n")
            }
        } else {
            sb.append("Select an index, Archive or File to see details.\nUse right-click on any node to add, remove or export.\n")
        }
        detailsTextArea.text = sb.toString()
    }


    /**
     * Logs success, or the failure that get() rethrows from the export worker's doInBackground.
     */
    private fun logExport(worker: SwingWorker<*, *>, success: String) {
        val failure = runCatching { worker.get() }.exceptionOrNull()
        // get() wraps a doInBackground exception in an ExecutionException, so the cause's message
        // is shown when there is one.
        appendLog(if (failure == null) success else "Error during export: ${(failure.cause ?: failure).message}")
    }

    /**
     * Posts the append to the event dispatch thread, so workers may call it from background
     * threads; moving the caret to the end keeps the newest line in view.
     */
    fun appendLog(message: String) {
        SwingUtilities.invokeLater {
            logTextArea.append("$message\n")
            logTextArea.caretPosition = logTextArea.document.length
        }
    }
}
