/*
 * Drives the real main window end to end through Swing. Before each test a sample cache is built
 * in a temporary folder and the settings point at it. The main window is reused if it is already
 * showing; otherwise Main is started. Ui reads components only on the event thread and polls for
 * windows, because clicks are queued with invokeLater so that modal dialogs they open can still be
 * answered. After each test every window except the main one is disposed.
 */
package org.beldarex.rs3.app

import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.util.zip.ZipFile
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.reflect.KClass
import org.beldarex.rs3.app.menu.EditorSettings
import org.beldarex.rs3.app.menu.layout.SettingsPanel
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.cache.CacheDelegate
import org.beldarex.rs3.cache.cache
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Finds windows and components and answers modal dialogs the way a user would.
 */
internal object Ui {
    /**
     * Polls up to 200 times, 50 ms apart, for about ten seconds in all, running get on the event
     * thread each time. If nothing turns up, the test fails with the name.
     */
    fun <T : Any> waitFor(what: String, get: () -> T?): T {
        repeat(200) {
            var found: T? = null
            SwingUtilities.invokeAndWait { found = get() }
            found?.let { return it }
            Thread.sleep(50)
        }
        return fail("No $what")
    }

    /**
     * Searches depth first, testing the root itself first, and returns the first component of the
     * type that matches.
     */
    fun <T : Component> find(root: Component, type: KClass<T>, match: (T) -> Boolean = { true }): T? {
        if (type.isInstance(root) && match(type.java.cast(root))) return type.java.cast(root)
        return (root as? Container)?.components?.firstNotNullOfOrNull { find(it, type, match) }
    }

    fun window(title: String): Window = waitFor(title) {
        // Only windows showing now count, and a frame or dialog's title must equal the one asked
        // for exactly.
        Window.getWindows().firstOrNull { it.isShowing && ((it as? Frame)?.title ?: (it as? Dialog)?.title) == title }
    }

    /** Clicks later on the event thread, so a modal dialog the click opens can be answered. */
    fun click(root: Component, text: String) = SwingUtilities.invokeLater {
        (find(root, AbstractButton::class) { it.text == text } ?: error("No button $text")).doClick()
    }

    /**
     * Two empty round trips through the event queue, so work posted by a queued click's handler is
     * also done before the test reads results.
     */
    fun flush() = repeat(2) { SwingUtilities.invokeAndWait {} }

    fun dialog(): JDialog = waitFor("dialog") { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } }

    /** Closes the open option pane with value and returns its message. */
    fun answer(value: Any = JOptionPane.OK_OPTION): String {
        // Setting the pane's value closes its dialog the way pressing a button would.
        val pane = find(dialog(), JOptionPane::class)!!
        SwingUtilities.invokeAndWait { pane.value = value }
        flush()
        return pane.message.toString()
    }

    fun closeAll(except: Window? = null) = SwingUtilities.invokeAndWait {
        Window.getWindows().filter { it !== except }.forEach { it.dispose() }
    }
}

class MainTest {
    @TempDir
    lateinit var dir: File
    private lateinit var main: JFrame

    @BeforeEach
    fun start() {
        Main.settings.cacheLocation = SampleCache.build(File(dir, "cache")).path
        // Main is started only when no main window is showing; later tests reuse the one already
        // open.
        if (Window.getWindows().none { it.isShowing && (it as? Frame)?.title == "Cache editor" }) Main.main(emptyArray())
        main = Ui.window("Cache editor") as JFrame
    }

    @AfterEach
    fun close() = Ui.closeAll(main)

    @Test
    fun `the main window opens the editors on the settings' cache`() {
        // The buttons are read from the panel that holds Objects, so both their set and their
        // order are checked.
        val buttons = Ui.find(main, JButton::class) { it.text == "Objects" }!!.parent.components.map { (it as JButton).text }
        assertEquals(listOf("Objects", "Items", "NPCs", "Sprites", "File manager", "Backup", "Settings"), buttons)
        Ui.click(main, "Objects")
        Ui.window("Objects configuration")
        Ui.click(main, "Items")
        Ui.window("Items configuration")
        Ui.click(main, "NPCs")
        Ui.window("NPCs configuration")
        Ui.click(main, "Sprites")
        Ui.window("Sprite confi")
        Ui.click(main, "File manager")
        Ui.window("File manager")
        // The cache the editors opened must be the same library object that EditorConsts holds.
        assertSame((cache as CacheDelegate).library, EditorConsts.library)
    }

    @Test
    fun `an editor with no cache at the location says so`() {
        // The sample cache lies one level down, in the folder named cache, so the top of dir holds
        // no cache.
        Main.settings.cacheLocation = dir.path
        Ui.click(main, "Objects")
        assertTrue(Ui.answer().startsWith("No cache found"))
        assertTrue(Window.getWindows().none { it.isShowing && (it as? Frame)?.title == "Objects configuration" })
    }

    @Test
    fun `a location changed in Settings is used by the next editor`() {
        Ui.click(main, "Objects")
        Ui.window("Objects configuration")
        val other = SampleCache.build(File(dir, "other")).path
        Ui.click(main, "Settings")
        Ui.flush()
        // The first text field in the main window after Settings opens is taken as the cache
        // location field.
        SwingUtilities.invokeAndWait { Ui.find(main, JTextField::class)!!.text = other }
        Ui.click(main, "Objects")
        Ui.flush()
        // The next Objects click reopens the cache at the new path, and the shared library follows
        // it.
        assertEquals(other, (cache as CacheDelegate).library.path)
        assertSame((cache as CacheDelegate).library, EditorConsts.library)
    }

    @Test
    fun `a setting is saved at once and applied to the open windows`() {
        // The setting starts at false, so one click on the check box turns it on.
        Main.settings.resizable = false
        Ui.click(main, "Settings")
        Ui.click(main, "Resizable Window")
        Ui.flush()
        // A fresh EditorSettings loaded from storage shows the change was saved at once, before
        // Close.
        assertTrue(EditorSettings().apply { load() }.resizable)
        assertTrue(main.isResizable)
        Ui.click(main, "Close")
        Ui.flush()
        assertFalse(Ui.find(main, SettingsPanel::class)!!.isVisible)
    }

    @Test
    fun `backup zips the cache folder`() {
        Ui.click(main, "Backup")
        // The dialog's message ends with the zip's file name, which is looked up under
        // data/backups relative to the working folder.
        val zip = File("data/backups", Ui.answer().substringAfter("Backup created: "))
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        assertTrue(names.containsAll(listOf("main_file_cache.dat2", "main_file_cache.idx255", "main_file_cache.idx16")))
    }

    @Test
    fun `log shows a toast on the main window`() {
        Main.log("Test", "Saved object 1")
        // The toast is a text area in the main window's layered pane, and it is polled until it
        // appears.
        Ui.waitFor("toast") { Ui.find(main.layeredPane, JTextArea::class) { it.text == "Saved object 1" } }
    }
}
