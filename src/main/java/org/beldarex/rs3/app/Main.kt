/*
 * Runs the Swing editor. It loads the settings when Main is first used, then builds the main
 * window on the event thread. Each button either opens an editor on the cache or acts on the
 * settings' cache folder. Every editor button goes through openCache, which reuses the shared
 * top-level cache while the configured location equals cachePath. Otherwise it checks the folder,
 * opens a new CacheDelegate, closes the old cache and hands the new library to EditorConsts. log
 * prints only when logging is enabled, and shows a toast only once frame has been set.
 */
package org.beldarex.rs3.app

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import org.beldarex.rs3.app.menu.EditorSettings
import org.beldarex.rs3.app.menu.components.FadePanel
import org.beldarex.rs3.app.menu.components.ToastNotification
import org.beldarex.rs3.app.menu.layout.SettingsPanel
import org.beldarex.rs3.app.util.BackupUtils
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.cache.Cache
import org.beldarex.rs3.cache.CacheDelegate
import org.beldarex.rs3.cache.cache
import org.beldarex.rs3.cache.definition.decoder.ItemDecoder
import org.beldarex.rs3.cache.definition.decoder.NPCDecoder
import org.beldarex.rs3.cache.definition.decoder.ObjectDecoder
import org.beldarex.rs3.cache.definition.decoder.sprite.SpriteConfiguration
import org.beldarex.rs3.cache.definition.editor.ItemEditor
import org.beldarex.rs3.cache.definition.editor.NPCEditor
import org.beldarex.rs3.cache.definition.editor.ObjectEditor
import org.beldarex.rs3.cache.definition.editor.SpriteEditor
import org.beldarex.rs3.cache.definition.encoder.SpriteEncoder
import org.beldarex.rs3.feature.FileManager

/**
 * The start: loads the settings and opens the main window, whose buttons open the editors on the
 * cache at the settings' location.
 */
object Main {
    /**
     * Loaded during object initialisation, before open runs. WindowManager.register reads
     * Main.settings.resizable, so the settings must already be loaded when the frame is
     * registered.
     */
    val settings = EditorSettings().apply { load() }

    /**
     * Stays null until open has finished building the window. Until then log shows no toast, and
     * the dialogs in openCache get a null parent.
     */
    private var frame: JFrame? = null

    /**
     * The location the open cache was read from; a different location in the settings opens the
     * cache again.
     */
    private var cachePath: String? = null

    /**
     * The enableLogging setting only gates the console line; the toast appears for every message
     * once frame exists.
     */
    fun log(tag: String, message: String) {
        if (settings.enableLogging) println("[$tag] $message")
        frame?.let { ToastNotification.show(message = message, parent = it) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Swing components must be created on the event dispatch thread, so open is queued there
        // instead of run on the launcher thread.
        SwingUtilities.invokeLater { open() }
    }

    private fun open() {
        // The panel starts hidden. The Settings button refreshes its fields from settings before
        // showing it, so it shows the current values and not those from when the window was built.
        val settingsPanel = SettingsPanel(settings).apply { isVisible = false }
        val fadePanel = FadePanel(settingsPanel)
        // GridLayout(0, 1, 0, 8) means any number of rows, one column, and 8 pixels between
        // buttons.
        val buttons = JPanel(GridLayout(0, 1, 0, 8)).apply {
            background = Color(240, 240, 240)
            add(button("Objects") { openObjects() })
            // The Items and NPCs buttons build a fresh decoder and decode every definition on each
            // click. Nothing decoded is kept between clicks.
            add(button("Items") { openCache()?.let { ItemEditor(ItemDecoder(it).getAll()) {}.isVisible = true } })
            add(button("NPCs") { openCache()?.let { NPCEditor(NPCDecoder(it).getAll()) {}.isVisible = true } })
            add(button("Sprites") { openSprites() })
            // FileManager receives the folder path, not the Cache. openCache is called only to
            // confirm that a readable cache is there, and to show its warning otherwise.
            add(button("File manager") { if (openCache() != null) FileManager(settings.cacheLocation) })
            // Backup skips openCache, so it runs on the configured folder even when no cache could
            // be opened there.
            add(button("Backup") { BackupUtils.backupCache(settings.cacheLocation) })
            add(button("Settings") {
                settingsPanel.refreshFields()
                settingsPanel.isVisible = true
                fadePanel.fadeIn()
            })
        }
        // The assignment happens after apply has finished. Any log call during construction
        // therefore still sees a null frame.
        frame = JFrame("Cache editor").apply {
            // Closing this window ends the whole process, including any editor windows still open.
            defaultCloseOperation = JFrame.EXIT_ON_CLOSE
            setSize(720, 380)
            setLocationRelativeTo(null)
            contentPane.background = Color(240, 240, 240)
            add(JPanel(BorderLayout()).apply {
                background = Color(240, 240, 240)
                border = EmptyBorder(15, 15, 15, 15)
                add(buttons, BorderLayout.NORTH)
            }, BorderLayout.WEST)
            add(fadePanel, BorderLayout.CENTER)
            // Registering before the window becomes visible applies the resizable setting up
            // front. It also lets later changes of that setting reach this window.
            WindowManager.register(this)
            isVisible = true
        }
    }

    /**
     * Every button shares this look, and action runs on the event thread for each click.
     */
    private fun button(text: String, action: () -> Unit) = JButton(text).apply {
        font = Font("JetBrains Mono", Font.PLAIN, 12)
        background = Color(220, 220, 220)
        border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), EmptyBorder(6, 18, 6, 18))
        addActionListener { action() }
    }

    /**
     * Each click replaces the shared ObjectDecoder.INSTANCE, so it always reads from the cache
     * just returned by openCache.
     */
    private fun openObjects() {
        val cache = openCache() ?: return
        ObjectDecoder.INSTANCE = ObjectDecoder(cache)
        ObjectEditor(ObjectDecoder.INSTANCE.getAll()) {}.isVisible = true
    }

    /**
     * The elvis return inside the argument leaves openSprites before SpriteConfiguration.init runs
     * when no cache is available.
     */
    private fun openSprites() {
        SpriteConfiguration.init(openCache() ?: return)
        // Each sprite definition becomes an encoder holding its frames as images. Frames whose
        // conversion yields null are dropped, and a definition without sprites gives an encoder
        // with an empty list.
        val encoders = SpriteConfiguration.sprites.values.map { def ->
            SpriteEncoder(def.id, def.sprites.orEmpty().mapNotNull { it.toBufferedImage() }.toMutableList())
        }.toMutableList()
        // New sprites take the id after the highest one known here.
        SpriteEncoder.sprites.clear()
        // The map is cleared first so entries from a previously opened cache do not remain.
        // associateByTo keeps the last encoder for an id that appears twice.
        encoders.associateByTo(SpriteEncoder.sprites) { it.id }
        SpriteEditor(encoders) {}.isVisible = true
    }

    /**
     * The cache at the settings' location, opened on first use and again when the location
     * changed; null, after a message, where there is none.
     */
    private fun openCache(): Cache? {
        // The location is read on every call, so a change in Settings takes effect on the next
        // button press.
        val path = settings.cacheLocation
        // The open cache is reused only if it came from this same location. For example, with
        // cachePath "C:/a" and the setting now "C:/b", it falls through and opens the new folder.
        cache?.let { if (path == cachePath) return it }
        // Both main_file_cache.dat2 and main_file_cache.idx255 must exist. A blank path is
        // rejected before any file is checked.
        if (path.isBlank() || !File(path, "main_file_cache.dat2").exists() || !File(path, "main_file_cache.idx255").exists()) {
            JOptionPane.showMessageDialog(frame, "No cache found at \"$path\".\nChoose the cache folder in Settings.", "No cache", JOptionPane.WARNING_MESSAGE)
            return null
        }
        // Any Exception from opening shows an error and returns null. The previously open cache,
        // cachePath and EditorConsts.library all stay as they were.
        val delegate = try {
            CacheDelegate(path)
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(frame, "The cache at \"$path\" could not be opened: ${e.message}", "No cache", JOptionPane.ERROR_MESSAGE)
            return null
        }
        // The old cache is closed only after the new one has opened successfully. A failed open
        // therefore never leaves the editor without a cache it already had.
        cache?.close()
        cache = delegate
        cachePath = path
        // EditorConsts.library is switched together with cache and cachePath, so all three
        // describe the same folder.
        EditorConsts.library = delegate.library
        return delegate
    }
}
