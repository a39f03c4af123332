/*
 * Shows the cached sprites in a tree, previews the chosen frame with zoom, and adds, replaces,
 * removes or exports sprites and frames. Tree selection drives the state: its listener sets
 * currentSpriteEncoder and currentFrameIndex, and showFrame and updateBasicTab read those two
 * fields to fill the preview and the read-only definition fields. Each edit changes the shared
 * spriteEncoders list or a sprite's image list, writes the re-encoded sprite to
 * EditorConsts.library index 8 or removes it from there, calls update(), then calls onUpdate and
 * rebuilds the tree. Exports write PNG or DAT files depending on a checkbox. Dump All runs on a
 * SwingWorker behind a modal progress dialog.
 */
package org.beldarex.rs3.cache.definition.editor

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.io.File
import javax.imageio.ImageIO
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingWorker
import javax.swing.WindowConstants
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel
import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.Main
import org.beldarex.rs3.app.menu.components.ImagePanel
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.app.util.SwingUtils
import org.beldarex.rs3.cache.definition.data.sprite.FrameDefinition
import org.beldarex.rs3.cache.definition.encoder.SpriteEncoder

/**
 * spriteEncoders is changed in place: sprites are appended on add and dropped on remove. onUpdate
 * receives the affected sprite after every cache write, and after a removal it receives the
 * removed sprite.
 */
class SpriteEditor(
    private val spriteEncoders: MutableList<SpriteEncoder>,
    private val onUpdate: (SpriteEncoder) -> Unit,
) : JFrame() {

    private val name = "Sprite confi"
    /**
     * The root node is hidden (isRootVisible is false), so its children, one per sprite, show as
     * the top-level rows. Their children are one node per frame.
     */
    internal val spriteTreeRoot = DefaultMutableTreeNode("Sprites")
    private val spriteTreeModel = DefaultTreeModel(spriteTreeRoot)
    internal val spriteTree = JTree(spriteTreeModel)
    private val imagePanel = ImagePanel()
    /**
     * This is the current scale factor shared by the slider, the mouse wheel, the Reset Zoom
     * button and updateInitialZoom, all of which push it into imagePanel.zoom.
     */
    private var zoom = 1.0
    private val minZoom = 1.0
    private val maxZoom = 20.0
    private lateinit var zoomSlider: JSlider
    private lateinit var zoomLabel: JLabel
    /**
     * This is null when nothing is selected. Every button handler returns early in that case.
     */
    private var currentSpriteEncoder: SpriteEncoder? = null
    /**
     * -1 means no frame is selected. It is set by the tree listener, showFrame, removeFrame and
     * clearSelection, and it indexes into currentSpriteEncoder.images.
     */
    private var currentFrameIndex = -1
    private val tabs = JTabbedPane()
    /**
     * Maps each field key from createBasicTab to its text field, so updateBasicTab can fill the
     * fields by key. LinkedHashMap keeps the insertion order, which matches the order of the grid
     * rows.
     */
    private val fieldMap = LinkedHashMap<String, JTextField>()
    private lateinit var autoFitCheckBox: JCheckBox
    private lateinit var showExportInfoCheckBox: JCheckBox
    private lateinit var exportAsDat: JCheckBox

    /**
     * The property initializers above run before this block, so the tree model and root already
     * exist when init() and loadSpriteTree use them. init() also creates the lateinit checkboxes
     * and zoom widgets that showFrame reads.
     */
    init {
        title = name
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        setSize(1024, 768)
        setLocationRelativeTo(null)
        layout = BorderLayout()

        // Setup tree with custom renderer
        spriteTree.apply {
            cellRenderer = SpriteTreeCellRenderer()
            isRootVisible = false
            showsRootHandles = true
            // With single selection, lastSelectedPathComponent in the selection listener is the
            // one selected node.
            selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        }

        WindowManager.register(this)

        // Initialize UI components
        init()

        // Load initial data after UI is ready
        loadSpriteTree()
    }

    private fun init() {
        // Left panel - Tree panel
        val leftPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Sprites")
            preferredSize = Dimension(300, 700)
        }

        // Its document listener is attached in setupTreeSelection, after the tree is in place.
        val searchField = JTextField().apply {
            with(SwingUtils) { setTextPrompt("Search by id...") }
        }
        leftPanel.add(searchField, BorderLayout.NORTH)
        leftPanel.add(JScrollPane(spriteTree), BorderLayout.CENTER)

        // Sprite management buttons
        val leftButtons = JPanel(FlowLayout()).apply {
            add(JButton("Add sprite").apply {
                addActionListener { addSprite() }
                toolTipText = "Add one or multiple new sprites from PNG files"
            })

            add(JButton("Add frame").apply {
                addActionListener { addFrame() }
                toolTipText = "Add one or more frames to the currently selected sprite"
            })

            add(JButton("Remove sprite").apply {
                addActionListener { removeSprite() }
                toolTipText = "Remove the selected sprite from the cache"
            })

            add(JButton("Remove frame").apply {
                addActionListener { removeFrame() }
                toolTipText = "Remove the currently selected frame from the sprite"
            })

            add(JButton("Dump All").apply {
                addActionListener { dumpAllSprites() }
                toolTipText = "Export all sprites to disk in the selected format (PNG or DAT)"
            })
        }
        leftPanel.add(leftButtons, BorderLayout.SOUTH)

        // Right panel - Definition panel
        val rightPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder(" ")
            preferredSize = Dimension(680, 600)
        }

        // Create definition tabs
        createBasicTab()

        // When ticked, every call to showFrame resets the zoom through updateInitialZoom, so
        // changing the frame returns to 1x.
        autoFitCheckBox = JCheckBox("Automatically reset zoom on sprite change", true)
        showExportInfoCheckBox = JCheckBox("Display confirmation dialogs for actions", true)
        // The three export methods read this at export time. When it is unticked, they write PNG.
        exportAsDat = JCheckBox("Export sprites as .DAT", false)

        val tabsPanel = JPanel(BorderLayout()).apply {
            add(tabs, BorderLayout.NORTH)
        }

        val checkBoxPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(autoFitCheckBox)
            add(showExportInfoCheckBox)
            add(exportAsDat)
            add(Box.createVerticalStrut(8))
        }
        tabsPanel.add(checkBoxPanel, BorderLayout.CENTER)
        rightPanel.add(tabsPanel, BorderLayout.NORTH)

        // Big preview image
        val previewPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Preview")
            add(imagePanel, BorderLayout.CENTER)
        }
        rightPanel.add(previewPanel, BorderLayout.CENTER)

        // Zoom slider + label
        zoomSlider = JSlider(minZoom.toInt(), maxZoom.toInt(), 1).apply {
            majorTickSpacing = 1
            paintTicks = true
            paintLabels = true
            addChangeListener {
                zoom = value.toDouble()
                imagePanel.zoom = zoom
                imagePanel.centerImage()
                imagePanel.repaint()
                zoomLabel.text = "Zoom: ${zoom.toInt()}x"
            }
        }

        zoomLabel = JLabel("Zoom: 1x").apply { horizontalAlignment = JLabel.CENTER }
        val zoomPanel = JPanel(BorderLayout()).apply {
            add(zoomLabel, BorderLayout.NORTH)
            add(zoomSlider, BorderLayout.CENTER)
        }

        // Frame control buttons
        val btnPanel = JPanel(GridLayout(2, 3, 8, 8)).apply {
            add(JButton("Replace frame").apply {
                addActionListener { replaceCurrentFrame() }
                toolTipText = "Replace the currently selected frame with a new PNG image"
            })

            add(JButton("Export sprite").apply {
                addActionListener { dumpCurrentSprite() }
                toolTipText = "Export the entire sprite (all frames) to PNG or DAT based on export settings"
            })

            add(JButton("Export frame").apply {
                addActionListener { dumpCurrentFrame() }
                toolTipText = "Export the current frame to PNG or DAT based on export settings"
            })

            add(JButton("Reset Zoom").apply {
                addActionListener {
                    zoom = 1.0
                    imagePanel.zoom = zoom
                    imagePanel.centerImage()
                    imagePanel.repaint()
                    zoomSlider.value = zoom.toInt()
                    zoomLabel.text = "Zoom: ${zoom.toInt()}x"
                }
                toolTipText = "Reset zoom level to 1x"
            })
        }

        val rightSouthPanel = JPanel(BorderLayout()).apply {
            add(zoomPanel, BorderLayout.NORTH)
            add(btnPanel, BorderLayout.CENTER)
        }
        rightPanel.add(rightSouthPanel, BorderLayout.SOUTH)

        // Split pane
        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel).apply {
            // A resize gives 20% of the extra width to the tree side and 80% to the preview side.
            resizeWeight = 0.2
        }
        add(split, BorderLayout.CENTER)

        // Tree selection and search
        setupTreeSelection(searchField)

        // Add mouse wheel listener for zoom
        imagePanel.addMouseWheelListener { e ->
            zoom += if (e.wheelRotation < 0) 1 else -1
            // Scrolling up (negative rotation) adds 1 and scrolling down subtracts 1. The clamp
            // keeps, for example, 20 + 1 at 20 and 1 - 1 at 1.
            zoom = zoom.coerceIn(minZoom, maxZoom)
            imagePanel.zoom = zoom
            imagePanel.centerImage()
            imagePanel.repaint()
            zoomSlider.value = zoom.toInt()
            zoomLabel.text = "Zoom: ${zoom.toInt()}x"
        }
    }

    // -------------------------
    // Sprite operations
    // -------------------------
    private fun addSprite() {
        // Each chosen PNG becomes a new sprite. If ImageIO.read returns null, or
        // SpriteEncoder.addSprite returns null, that file is skipped without a message. The
        // library's update() runs once after the loop, and only if at least one sprite was added.
        val chooser = JFileChooser().apply {
            dialogTitle = "Select PNG Images to add as sprite(s)"
            fileFilter = FileNameExtensionFilter("PNG Images", "png")
            isMultiSelectionEnabled = true
            fileSelectionMode = JFileChooser.FILES_ONLY
        }

        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Only the .png extension is checked, ignoring case. The chooser's filter alone would
            // still allow "All Files".
            val files = chooser.selectedFiles.filter { it.extension.equals("png", ignoreCase = true) }
            if (files.isEmpty()) return

            val addedIds = mutableListOf<Int>()

            files.forEach { file ->
                val image = ImageIO.read(file) ?: return@forEach
                val newEncoder = SpriteEncoder.addSprite(image) ?: return@forEach
                spriteEncoders.add(newEncoder)
                addSpriteToNode(spriteTreeRoot, newEncoder)
                // This registers the sprite in the shared map keyed by id, alongside the editor's
                // own list.
                SpriteEncoder.sprites[newEncoder.id] = newEncoder
                // Index 8 holds each sprite in the archive of its id, file 0.
                EditorConsts.library.put(8, newEncoder.id, 0, newEncoder.encode().array())
                addedIds.add(newEncoder.id)
            }

            // addSpriteToNode edits the nodes directly and sends no model events, so the tree only
            // shows the new nodes after reload().
            spriteTreeModel.reload()

            if (addedIds.isNotEmpty()) {
                EditorConsts.library.update()
                // add() appends, so the last element of the list is the last sprite added in this
                // batch. Selecting its node fires the selection listener.
                selectSpriteNode(spriteEncoders.last())
                showFrame(0)
                onUpdate(spriteEncoders.last())
                // For example, 1 added sprite gives "sprite" and 3 give "sprites".
                val noun = if (addedIds.size == 1) "sprite" else "sprites"

                Main.log(name, "Added ${addedIds.size} new $noun, IDs: $addedIds")
                JOptionPane.showMessageDialog(this@SpriteEditor, "Added ${addedIds.size} new $noun, IDs: $addedIds")
            }
        }
    }

    /**
     * This needs a selected sprite. Nothing is written to the cache unless at least one chosen
     * file is read as an image.
     */
    private fun addFrame() {
        val sprite = currentSpriteEncoder ?: return
        val chooser = JFileChooser().apply {
            dialogTitle = "Select PNG Images to add as frame(s)"
            fileFilter = FileNameExtensionFilter("PNG Images", "png")
            isMultiSelectionEnabled = true
        }

        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return

        val files = chooser.selectedFiles.filter { it.extension.equals("png", ignoreCase = true) }
        if (files.isEmpty()) return

        var addedCount = 0
        // Frames are appended in the order the chooser returns the files. For example, a sprite
        // with 2 frames plus 3 files ends up with frames 0 to 4, and the new ones are 2, 3 and 4.
        files.forEach { file ->
            val img = ImageIO.read(file) ?: return@forEach
            sprite.images.add(img)
            addedCount++
        }

        if (addedCount == 0) return

        // Persist + update UI
        SpriteEncoder.sprites[sprite.id] = sprite
        // The whole sprite, with all of its frames, is re-encoded and replaces file 0 of its
        // archive.
        EditorConsts.library.put(8, sprite.id, 0, sprite.encode().array())
        EditorConsts.library.update()
        onUpdate(sprite)

        // refreshTree rebuilds every node, so the frame nodes pick up the new count. Selecting the
        // sprite node afterwards fires the selection listener, which resets currentFrameIndex to 0
        // and shows frame 0, so the last added frame is shown again after it.
        refreshTree()
        selectSpriteNode(sprite)
        showFrame(sprite.images.lastIndex)
        updateBasicTab(sprite)

        val noun = if (addedCount == 1) "frame" else "frames"

        Main.log(name, "Added [$addedCount] new $noun to sprite ID: ${sprite.id}, total frames: ${sprite.images.size}")
        JOptionPane.showMessageDialog(
            this@SpriteEditor,
            "Added $addedCount new $noun to sprite ID: ${sprite.id}, total frames: ${sprite.images.size}"
        )
    }

    private fun removeSprite() {
        val sprite = currentSpriteEncoder ?: return
        // This blocks until the user answers.
        val confirm = JOptionPane.showConfirmDialog(
            this, "Are you sure you want to delete sprite ${sprite.id}?",
            "Confirm Delete", JOptionPane.YES_OPTION
        )
        // Any answer other than Yes aborts, including No, Cancel or closing the dialog.
        // removeFrame relies on this to learn whether the sprite still exists.
        if (confirm != JOptionPane.YES_OPTION) return

        // Remove the sprite from memory and the cache
        spriteEncoders.remove(sprite)
        // The sprite is dropped from the list, the id map and the cache in turn, so no later
        // lookup finds it.
        SpriteEncoder.sprites.remove(sprite.id)
        EditorConsts.library.remove(8, sprite.id)
        EditorConsts.library.update()

        onUpdate(sprite)

        Main.log(name, "Removed sprite ID: ${sprite.id}")
        JOptionPane.showMessageDialog(this@SpriteEditor, "Removed sprite ID: ${sprite.id}")

        // Update tree
        refreshTree()
        // clearSelection sets currentSpriteEncoder to null and the index to -1, so frame and
        // export buttons do nothing until a new selection is made.
        clearSelection()
    }

    /**
     * This removes the frame at currentFrameIndex from the selected sprite.
     */
    private fun removeFrame() {
        val sprite = currentSpriteEncoder ?: return
        if (sprite.images.isEmpty()) return
        val confirm = JOptionPane.showConfirmDialog(
            this, "Are you sure you want to delete this frame?",
            "Confirm delete", JOptionPane.YES_OPTION
        )
        if (confirm != JOptionPane.YES_OPTION) return

        // The frame is kept in removed so that it can be put back if the sprite deletion is
        // declined.
        val removed = sprite.images.removeAt(currentFrameIndex)

        // A sprite left with no frames is removed completely. removeSprite asks for its own
        // confirmation, so deleting the last frame shows two dialogs; answering No there keeps the
        // sprite, and with it its last frame.
        if (sprite.images.isEmpty()) {
            removeSprite()
            // Before the removal the sprite had exactly one frame, so appending the frame to the
            // now-empty list restores it at index 0.
            if (sprite in spriteEncoders) sprite.images.add(removed)
        } else {
            // The view moves to the last remaining frame. For example, with 4 frames and index 1
            // removed, 3 frames remain and the index becomes 2.
            currentFrameIndex = sprite.images.lastIndex.coerceAtLeast(0)
            // The whole sprite, minus the removed frame, is re-encoded into the cache.
            EditorConsts.library.put(8, sprite.id, 0, sprite.encode().array())
            EditorConsts.library.update()
            onUpdate(sprite)

            showFrame(currentFrameIndex)
            refreshTree()
            selectSpriteNode(sprite)
        }
    }

    /**
     * This needs a valid current frame. It swaps in a single image at the same index, so the frame
     * count does not change.
     */
    private fun replaceCurrentFrame() {
        val sprite = currentSpriteEncoder ?: return
        if (currentFrameIndex !in sprite.images.indices) return

        val chooser = JFileChooser().apply {
            dialogTitle = "Select PNG Image to replace frame"
            fileFilter = FileNameExtensionFilter("PNG images", "png")
        }
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return

        // If the file cannot be read as an image, the method returns before anything is changed or
        // written.
        val image = ImageIO.read(chooser.selectedFile) ?: return
        sprite.images[currentFrameIndex] = image

        EditorConsts.library.put(8, sprite.id, 0, sprite.encode().array())
        EditorConsts.library.update()
        onUpdate(sprite)

        showFrame(currentFrameIndex)
        refreshTree()
        selectSpriteNode(sprite)
        updateBasicTab(sprite)
    }

    /**
     * This needs a current frame that exists.
     */
    private fun dumpCurrentFrame() {
        val sprite = currentSpriteEncoder ?: return
        val img = sprite.images.getOrNull(currentFrameIndex) ?: return

        val chooser = JFileChooser().apply {
            // The default name comes from the sprite id and the frame index. For example, sprite
            // 42, frame 3 gives sprite_42_frame_3.png, or .dat in DAT mode.
            selectedFile = if (exportAsDat.isSelected) {
                File("sprite_${sprite.id}_frame_${currentFrameIndex}.dat")
            } else {
                File("sprite_${sprite.id}_frame_${currentFrameIndex}.png")
            }
        }

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return

        if (exportAsDat.isSelected) {
            val file = chooser.selectedFile
            // In DAT mode the file receives sprite.encode(), the same bytes that the full-sprite
            // export writes.
            file.writeBytes(sprite.encode().array())
        } else {
            ImageIO.write(img, "PNG", chooser.selectedFile)
        }

        if (showExportInfoCheckBox.isSelected) {
            JOptionPane.showMessageDialog(this, "Exported frame [$currentFrameIndex] of sprite ID [${sprite.id}]")
        }
    }

    /**
     * In DAT mode this writes the encoded sprite to the chosen file. In PNG mode it writes one
     * image per frame.
     */
    private fun dumpCurrentSprite() {
        val sprite = currentSpriteEncoder ?: return

        val chooser = JFileChooser().apply {
            selectedFile = if (exportAsDat.isSelected) {
                File("sprite_${sprite.id}.dat")
            } else {
                File("sprite_${sprite.id}.png")
            }
        }

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return

        if (exportAsDat.isSelected) {
            val file = chooser.selectedFile
            file.writeBytes(sprite.encode().array())
        } else {
            // Save as PNG frames
            val spriteDir = if (sprite.images.size > 1) {
                // With more than one frame, the chosen file name is not used. The frames go to
                // 0.png, 1.png and so on inside "<id>_frames" next to it. For example, sprite 42
                // with 3 frames saved in /out gives /out/42_frames/0.png to 2.png.
                val parent = chooser.selectedFile.parentFile ?: return
                File(parent, "${sprite.id}_frames").apply { mkdirs() }
            } else {
                // A single frame is written to the chosen file itself. A sprite with no frames
                // reaches this branch too, and the loop below then writes nothing.
                chooser.selectedFile.parentFile ?: return
            }

            sprite.images.forEachIndexed { index, img ->
                val frameFile = if (sprite.images.size > 1) {
                    File(spriteDir, "$index.png")
                } else {
                    chooser.selectedFile
                }
                ImageIO.write(img, "PNG", frameFile)
            }
        }

        if (showExportInfoCheckBox.isSelected) {
            JOptionPane.showMessageDialog(this, "Exported sprite ID [${sprite.id}]")
        }
    }

    private fun dumpAllSprites() {
        // Nothing happens when there are no sprites.
        if (spriteEncoders.isEmpty()) return

        val dirChooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }

        if (dirChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        val baseDir = dirChooser.selectedFile
        // The format is read once before the worker starts, so ticking the box during an export
        // has no effect on that export.
        val exportAsPng = !exportAsDat.isSelected

        // The maximum is the sprite count, so each published value is the number of sprites
        // handled so far.
        val progressBar = JProgressBar(0, spriteEncoders.size).apply { isStringPainted = true; value = 0 }
        // The dialog is modal, so making it visible blocks until done() disposes it. That is why
        // the worker is started before the dialog is shown.
        val dialog = JDialog(this, "Exporting sprites...", true).apply {
            layout = BorderLayout(8, 8)
            add(JLabel("Exporting sprites, please wait..."), BorderLayout.NORTH)
            add(progressBar, BorderLayout.CENTER)
            setSize(400, 100)
            setLocationRelativeTo(this@SpriteEditor)
        }

        val worker = object : SwingWorker<Unit, Int>() {
            override fun doInBackground() {
                // This runs off the event thread and only writes files and publishes progress.
                // Swing components are touched only in process and done.
                spriteEncoders.forEachIndexed { index, encoder ->
                    if (exportAsPng) {
                        // Save as PNG
                        if (encoder.images.size > 1) {
                            // A sprite with several frames gets its own folder named by id, for
                            // example baseDir/42/0.png and baseDir/42/1.png.
                            val spriteDir = File(baseDir, encoder.id.toString()).apply { mkdirs() }
                            encoder.images.forEachIndexed { fIndex, img ->
                                val file = File(spriteDir, "$fIndex.png")
                                ImageIO.write(img, "PNG", file)
                            }
                        } else if (encoder.images.isNotEmpty()) {
                            // A single frame is written as baseDir/<id>.png. A sprite with no
                            // frames writes nothing but still counts toward the progress.
                            val file = File(baseDir, "${encoder.id}.png")
                            ImageIO.write(encoder.images[0], "PNG", file)
                        }
                    } else {
                        // Save as DAT
                        val file = File(baseDir, "${encoder.id}.dat")
                        // In DAT mode, every sprite gets one <id>.dat file, regardless of its
                        // frame count.
                        file.writeBytes(encoder.encode().array())
                    }
                    publish(index + 1)
                }
            }

            override fun process(chunks: MutableList<Int>) {
                // Swing may batch several published values into one call, and the last one is the
                // highest. For example, [3, 4, 5] shows "Exported 5 / n".
                val progress = chunks.last()
                progressBar.value = progress
                progressBar.string = "Exported $progress / ${spriteEncoders.size}"
            }

            // done() runs on the event thread even if doInBackground threw; get() rethrows that
            // exception, so a failed export is reported instead of the success message.
            override fun done() {
                dialog.dispose()
                // get() wraps the worker's exception, so the message shown is taken from its cause
                // when there is one.
                val failure = runCatching { get() }.exceptionOrNull()
                if (failure != null) {
                    JOptionPane.showMessageDialog(this@SpriteEditor, "Export failed: ${(failure.cause ?: failure).message}", "Dump All", JOptionPane.ERROR_MESSAGE)
                } else if (showExportInfoCheckBox.isSelected) {
                    JOptionPane.showMessageDialog(this@SpriteEditor, "Export completed successfully.")
                }
            }
        }

        worker.execute()
        dialog.isVisible = true
    }

    private fun loadSpriteTree() {
        // This builds the nodes for every sprite, without restoring any expansion or selection.
        spriteTreeRoot.removeAllChildren()
        spriteEncoders.forEach { addSpriteToNode(spriteTreeRoot, it) }
        spriteTreeModel.reload()
    }

    private fun refreshTree() {
        // reload() collapses the tree and drops the selection, so both are captured first and
        // reapplied afterwards.
        val expandedPaths = saveExpandedPaths()
        val selectedPath = spriteTree.selectionPath

        spriteTreeRoot.removeAllChildren()
        spriteEncoders.forEach { addSpriteToNode(spriteTreeRoot, it) }
        spriteTreeModel.reload()

        restoreExpandedPaths(expandedPaths)
        spriteTree.selectionPath = selectedPath
    }

    private fun addSpriteToNode(parent: DefaultMutableTreeNode, spriteEncoder: SpriteEncoder) {
        val spriteNode = DefaultMutableTreeNode(spriteEncoder)
        // There is one child per frame, and each child holds FrameDefinition(encoder, index). The
        // children reflect the frame count at build time, so the tree is rebuilt whenever frames
        // change.
        spriteEncoder.images.forEachIndexed { index, _ ->
            spriteNode.add(DefaultMutableTreeNode(FrameDefinition(spriteEncoder, index)))
        }
        parent.add(spriteNode)
    }

    private fun selectSpriteNode(spriteEncoder: SpriteEncoder) {
        // Only the top-level sprite nodes are searched, using equality on userObject. If the
        // sprite is not shown, for example because the search filtered it out, nothing is
        // selected.
        val node = spriteTreeRoot.children().toList()
            .filterIsInstance<DefaultMutableTreeNode>()
            .find { it.userObject == spriteEncoder } ?: return
        spriteTree.selectionPath = TreePath(node.path)
    }

    // -------------------------
    // Tree selection sync
    // -------------------------
    private fun setupTreeSelection(searchField: JTextField) {
        spriteTree.addTreeSelectionListener {
            val selectedNode =
                spriteTree.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener

            // The node's userObject decides what the selection means: a sprite row, a frame row,
            // or anything else.
            when (val userObject = selectedNode.userObject) {
                is SpriteEncoder -> {
                    currentSpriteEncoder = userObject
                    // Selecting a sprite row always starts at frame 0, whichever frame was shown
                    // before.
                    currentFrameIndex = 0
                    showFrame(0)
                    updateBasicTab(userObject)
                }
                is FrameDefinition -> {
                    currentSpriteEncoder = userObject.spriteEncoder
                    // The frame node carries its own sprite and index, so selecting a frame also
                    // switches the current sprite.
                    currentFrameIndex = userObject.index
                    showFrame(currentFrameIndex)
                    updateBasicTab(userObject.spriteEncoder)
                }
                else -> {
                    // Any other node, such as the hidden root, clears the preview and the fields.
                    clearSelection()
                    updateBasicTab(null)
                }
            }
        }

        searchField.document.addDocumentListener(SpriteEditorSearchFieldClosure(searchField, this))
    }

    // -------------------------
    // Tabs
    // -------------------------
    private fun createBasicTab() {
        // With zero rows and two columns, each key adds one row: a label on the left and a
        // read-only field on the right.
        val panel = JPanel(GridLayout(0, 2, 8, 4))
        val fields = listOf("spriteId", "frameIndex", "frameCount", "size", "alpha")

        fields.forEach { key ->
            val name = "${key.replaceFirstChar { it.uppercase() }}:"
                .replace("Id", "ID").replace("frame", "Frame ")
            // The label is derived from the key. For example, spriteId becomes "SpriteId:" and
            // then "SpriteID:", frameIndex becomes "FrameIndex:", and alpha becomes "Alpha:".
            panel.add(JLabel(name))
            JTextField().apply {
                isEditable = false
                fieldMap[key] = this
                panel.add(this)
            }
        }
        tabs.addTab("Definition", JScrollPane(panel))
    }

    private fun updateBasicTab(spriteEncoder: SpriteEncoder?) {
        // The fields are filled only when there is a sprite and currentFrameIndex is within its
        // frames. Otherwise every field is emptied.
        if (spriteEncoder != null && currentFrameIndex in spriteEncoder.images.indices) {
            val frame = spriteEncoder.images[currentFrameIndex]
            fieldMap["spriteId"]?.text = spriteEncoder.id.toString()
            fieldMap["frameIndex"]?.text = currentFrameIndex.toString()
            fieldMap["frameCount"]?.text = spriteEncoder.images.size.toString()
            fieldMap["size"]?.text = "${frame?.width} x ${frame?.height}"
            // "Yes" means the frame's color model carries an alpha channel. It does not check
            // whether any pixel is actually transparent.
            fieldMap["alpha"]?.text = if (frame?.colorModel?.hasAlpha() == true) "Yes" else "No"
        } else {
            fieldMap.values.forEach { it.text = "" }
        }
    }

    // -------------------------
    // Search
    // -------------------------
    internal fun filterTree(query: String) {
        spriteTreeRoot.removeAllChildren()
        // This matches substrings of the decimal id. For example, the query "12" keeps 12, 112 and
        // 1203, and an empty query shows every sprite again. The rebuild drops any expansion.
        val filtered = if (query.isEmpty()) spriteEncoders else spriteEncoders.filter { it.id.toString().contains(query) }
        filtered.forEach { addSpriteToNode(spriteTreeRoot, it) }
        spriteTreeModel.reload()
    }

    // -------------------------
    // Image display
    // -------------------------
    private fun clearSelection() {
        // The preview image and the definition fields are cleared along with the two selection
        // fields.
        currentSpriteEncoder = null
        currentFrameIndex = -1
        imagePanel.image = null
        updateBasicTab(null)
    }

    private fun showFrame(index: Int) {
        val sprite = currentSpriteEncoder ?: return
        // getOrNull shows an empty preview for an out-of-range index instead of throwing.
        // currentFrameIndex is still set to that index, and updateBasicTab then clears the fields.
        imagePanel.image = sprite.images.getOrNull(index)
        currentFrameIndex = index
        if (autoFitCheckBox.isSelected) updateInitialZoom()
        updateBasicTab(sprite)
    }

    /**
     * The default call, which is the only form used here, resets the zoom to 1.
     */
    private fun updateInitialZoom(fitToPanel: Boolean = false) {
        val encoder = currentSpriteEncoder ?: return
        val img = encoder.images.getOrNull(currentFrameIndex) ?: return

        if (fitToPanel) {
            // Before layout the panel width and height are 0, so the preferred size is used
            // instead.
            val panelWidth = if (imagePanel.width > 0) imagePanel.width else imagePanel.preferredSize.width
            val panelHeight = if (imagePanel.height > 0) imagePanel.height else imagePanel.preferredSize.height
            val scaleX = panelWidth.toDouble() / img.width.toDouble()
            val scaleY = panelHeight.toDouble() / img.height.toDouble()
            // The smaller scale keeps the whole image visible. For example, a 600x400 panel with a
            // 50x40 image gives 12 and 10, so the zoom is 10. An 800x600 image gives 0.75, which
            // is raised to 1.
            zoom = minOf(scaleX, scaleY).coerceIn(minZoom, maxZoom)
        } else {
            zoom = 1.0
        }

        imagePanel.zoom = zoom
        imagePanel.centerImage()
        zoomSlider.value = ((zoom - minZoom) / (maxZoom - minZoom) * 100).toInt()
        // Two decimals are shown, for example "Zoom: 1.00x".
        zoomLabel.text = String.format("Zoom: %.2fx", zoom)
    }

    // -------------------------
    // Save expanded tree paths
    // -------------------------
    private fun saveExpandedPaths(): MutableList<TreePath> {
        // The walk starts at the root, descends depth-first through every node, and keeps the path
        // of each node that is currently expanded.
        val paths = mutableListOf<TreePath>()
        fun recurse(node: DefaultMutableTreeNode) {
            val path = TreePath(node.path)
            if (spriteTree.isExpanded(path)) paths.add(path)
            node.children().toList().filterIsInstance<DefaultMutableTreeNode>().forEach(::recurse)
        }
        recurse(spriteTreeRoot)
        return paths
    }

    private fun restoreExpandedPaths(paths: List<TreePath>) {
        // Each saved path is expanded again after the tree is rebuilt.
        paths.forEach { spriteTree.expandPath(it) }
    }

    // -------------------------
    // Custom tree cell renderer
    // -------------------------
    private inner class SpriteTreeCellRenderer : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree, value: Any?,
            selected: Boolean, expanded: Boolean,
            leaf: Boolean, row: Int, hasFocus: Boolean
        ): Component {
            // super sets the colors, icon and selection look. Only the text is replaced
            // afterwards.
            val comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
            if (value is DefaultMutableTreeNode) {
                val text = when (val obj = value.userObject) {
                    is SpriteEncoder -> "Sprite ID: ${obj.id} (${obj.images.size} frame${if (obj.images.size == 1) "" else "s"})"
                    is FrameDefinition -> {
                        // getOrNull gives "Frame (invalid)" when a node's index no longer fits the
                        // sprite's image list.
                        val frame = obj.spriteEncoder.images.getOrNull(obj.index)
                        if (frame != null) "Frame ${obj.index} (w=${frame.width}, h=${frame.height})" else "Frame (invalid)"
                    }
                    else -> obj?.toString() ?: ""
                }
                this.text = text
            }
            return comp
        }
    }
}
