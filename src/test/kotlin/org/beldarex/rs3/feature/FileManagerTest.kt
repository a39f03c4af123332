/*
 * Tests FileManager's cache tree over a sample cache that is built fresh before each test. open
 * builds the manager on the event thread and keeps its JTree, and root reads the tree's model each
 * time because searching swaps that model. rightClick opens the popup on a row, clicks a menu item
 * and picks a folder in the file chooser that follows. The tests then check the tree, or reopen
 * the cache with CacheLibrary to see what was written. The export test waits for a background job
 * to finish.
 */
package org.beldarex.rs3.feature

import com.displee.cache.CacheLibrary
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JMenuItem
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.TreeNode
import org.beldarex.rs3.app.Ui
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileManagerTest {
    @TempDir
    lateinit var dir: File
    private lateinit var path: String
    private lateinit var manager: FileManager
    private lateinit var tree: JTree

    /**
     * This is a getter rather than a stored node, so it follows whichever model the search has
     * set.
     */
    private val root get() = tree.model.root as TreeNode

    @BeforeEach
    fun open() {
        path = SampleCache.build(File(dir, "cache")).path
        SwingUtilities.invokeAndWait { manager = FileManager(path) }
        tree = Ui.find(manager, JTree::class)!!
    }

    @AfterEach
    fun close() = SwingUtilities.invokeAndWait { manager.dispose() }

    @Test
    fun `shows the indices, and archive names from names csv`() {
        // The sample cache has 20 indices, so an added index becomes index 20.
        assertEquals(20, root.childCount)
        assertEquals("Index 5 (Maps)", root.getChildAt(5).toString())
        // The tree is lazy, so index 5 is expanded before its archive is read.
        SwingUtilities.invokeAndWait { tree.expandRow(5) }
        assertEquals("Archive 0 (l50_50)", root.getChildAt(5).getChildAt(0).toString())
    }

    @Test
    fun `clearing a search, or an edit in its results, shows the whole lazy tree again`() {
        // Kept so the test can check by identity that the same lazy model comes back, not a
        // rebuilt one.
        val lazy = tree.model
        val search = Ui.find(manager, JTextField::class)!!
        SwingUtilities.invokeAndWait { search.text = "Maps" }
        Ui.flush()
        assertEquals(1, root.childCount)
        SwingUtilities.invokeAndWait { search.text = "" }
        Ui.flush()
        assertSame(lazy, tree.model)
        assertEquals(20, root.childCount)
        SwingUtilities.invokeAndWait { search.text = "Maps" }
        Ui.flush()
        // Add runs on the one-row result list, and afterwards the lazy model is back with the new
        // index as its 21st child.
        rightClick(0, "Add", File(dir, "empty").apply { mkdirs() })
        assertSame(lazy, tree.model)
        assertEquals(21, root.childCount)
    }

    @Test
    fun `an index made with right-click Add comes back after a reload`() {
        // Subfolder 0 holding 0.dat becomes archive 0, file 0 of the new index 20.
        val folder = File(dir, "new").apply { File(this, "0").mkdirs() }
        File(folder, "0/0.dat").writeBytes(byteArrayOf(7, 8, 9))
        rightClick(0, "Add", folder)
        val reloaded = CacheLibrary(path)
        assertArrayEquals(byteArrayOf(7, 8, 9), reloaded.data(20, 0, 0))
        reloaded.close()
    }

    @Test
    fun `an empty index made with right-click Add comes back after a reload`() {
        rightClick(0, "Add", File(dir, "empty").apply { mkdirs() })
        val reloaded = CacheLibrary(path)
        // An empty folder still creates index 20.
        assertTrue(reloaded.exists(20))
        reloaded.close()
    }

    @Test
    fun `right-click Export on an index writes its files`() {
        val folder = File(dir, "export").apply { mkdirs() }
        rightClick(19, "Export", folder)
        val reloaded = CacheLibrary(path)
        // The expected bytes are read through a separate CacheLibrary, which is closed before the
        // export is checked.
        val expected = reloaded.data(19, 0, 1)!!
        reloaded.close()
        // The export runs in the background.
        val exported = Ui.waitFor("export") { File(folder, "19/0/1.dat").takeIf { it.length() == expected.size.toLong() } }
        assertArrayEquals(expected, exported.readBytes())
        // A file in the way of the index's folder fails the export, and the log says so.
        val blocked = File(dir, "blocked").apply { mkdirs(); File(this, "19").writeText("") }
        rightClick(19, "Export", blocked)
        Ui.waitFor("failure") { Ui.find(manager, JTextArea::class) { it.text.contains("Error during export") } }
    }

    @Test
    fun `a replace that cannot read its folder keeps the archive`() {
        SwingUtilities.invokeAndWait { tree.expandRow(19) }
        val folder = File(dir, "replace").apply { File(this, "sub").mkdirs() }
        // With index 19 expanded, row 20 is its archive 0. The chosen folder holds only a
        // subfolder, so the archive list stays [0].
        rightClick(20, "Replace", folder)
        assertEquals(listOf(0), manager.cache.library.index(19).archives().map { it.id })
    }

    private fun rightClick(row: Int, item: String, folder: File) {
        SwingUtilities.invokeAndWait {
            val bounds = tree.getRowBounds(row)
            // Acts as a right click five pixels inside the row: a button 3 release with
            // popupTrigger set.
            tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON3_DOWN_MASK, bounds.x + 5, bounds.y + 5, 1, true, MouseEvent.BUTTON3))
        }
        // The item is polled for in every window until it is showing.
        val menuItem = Ui.waitFor("menu") { Window.getWindows().firstNotNullOfOrNull { w -> Ui.find(w, JMenuItem::class) { it.text == item && it.isShowing } } }
        // invokeLater is used instead of invokeAndWait because the item opens a modal file
        // chooser, which would keep invokeAndWait from returning until the chooser closed.
        SwingUtilities.invokeLater { menuItem.doClick() }
        val chooser = Ui.find(Ui.dialog(), JFileChooser::class)!!
        // Approving on the event thread closes the chooser and lets the menu action go on with
        // folder.
        SwingUtilities.invokeAndWait { chooser.selectedFile = folder; chooser.approveSelection() }
        Ui.flush()
    }
}
