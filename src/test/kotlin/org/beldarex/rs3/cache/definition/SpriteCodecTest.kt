/*
 * Tests the sprite editor, the sprite encoder and the sprite decoding against a sample cache built
 * in a temporary folder. The editor test fills SpriteEncoder's shared sprites map from the decoded
 * SpriteConfiguration. It then drives buttons through click, which answers the dialogs they open
 * from a second thread, and checks the cache files by reopening them. The round-trip test writes
 * encoded frames into index 8 and decodes them again. The addSprite test seeds the shared map
 * itself, because every test here shares SpriteEncoder.sprites and SpriteConfiguration.
 */
package org.beldarex.rs3.cache.definition

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import kotlin.concurrent.thread
import org.beldarex.rs3.app.Ui
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.cache.CacheDelegate
import org.beldarex.rs3.cache.definition.decoder.sprite.SpriteConfiguration
import org.beldarex.rs3.cache.definition.editor.SpriteEditor
import org.beldarex.rs3.cache.definition.encoder.SpriteEncoder
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SpriteCodecTest {
    @TempDir
    lateinit var dir: File

    /**
     * Builds a width by height ARGB image from argb in row order, so argb must hold width times
     * height values; image(1, 2, a, b) puts a on the top row and b on the row below.
     */
    private fun image(width: Int, height: Int, vararg argb: Int) =
        BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, width, height, argb, 0, width) }

    /**
     * Reads the pixels back in the same row order that image takes them, so a list built for image
     * lines up value for value with what pixels returns.
     */
    private fun pixels(image: BufferedImage) = image.getRGB(0, 0, image.width, image.height, null, 0, image.width).toList()

    /**
     * Searches depth first, c itself included, and returns the first component that passes test,
     * or null if none does.
     */
    private fun find(c: Component, test: (Component) -> Boolean): Component? =
        if (test(c)) c else (c as? Container)?.components?.firstNotNullOfOrNull { find(it, test) }

    /** Clicks the button, choosing file in a file chooser and answering yes or OK to every message. */
    private fun click(window: Window, text: String, file: File) {
        val button = find(window) { it is JButton && it.text == text } as JButton
        var done = false
        // Until the click returns, this thread posts a scan of showing dialogs to the event thread
        // every 100 ms. Each scan chooses file in any file chooser and sets any option pane's
        // value to YES_OPTION.
        val answerer = thread {
            while (!done) {
                SwingUtilities.invokeLater {
                    Window.getWindows().filter { it is JDialog && it.isShowing }.forEach { dialog ->
                        (find(dialog) { it is JFileChooser } as JFileChooser?)?.apply { selectedFiles = arrayOf(file); approveSelection() }
                        (find(dialog) { it is JOptionPane } as JOptionPane?)?.value = JOptionPane.YES_OPTION
                    }
                }
                Thread.sleep(100)
            }
        }
        // invokeAndWait returns only after doClick and every modal dialog it opens have closed.
        // Those dialogs run their own event loop on the event thread, where the answerer's posted
        // tasks still run.
        SwingUtilities.invokeAndWait { button.doClick() }
        done = true
        answerer.join()
    }

    @Test
    fun `sprite editor shows the cache's sprites and adds and removes them in the cache`() {
        val folder = SampleCache.build(dir)
        val cache = CacheDelegate(folder.path)
        EditorConsts.library = cache.library
        SpriteConfiguration.init(cache)
        // Each decoded sprite becomes an encoder that holds its frames as images, and frames whose
        // image is null are dropped.
        val encoders = SpriteConfiguration.sprites.map { (id, def) ->
            SpriteEncoder(id, def.sprites.orEmpty().mapNotNull { it.toBufferedImage() }.toMutableList())
        }.toMutableList()
        // The map is shared with the other tests, so it is emptied before it takes this cache's
        // encoders keyed by id.
        SpriteEncoder.sprites.clear()
        encoders.associateByTo(SpriteEncoder.sprites) { it.id }
        val editor = SpriteEditor(encoders) {}
        val root = editor.spriteTreeRoot
        // The sample cache holds two sprites, with one frame and two frames.
        assertEquals(listOf(1, 2), root.children().toList().map { it.childCount })

        val png = File(dir, "new.png").also { ImageIO.write(image(1, 2, 0, 0xFF123456.toInt()), "png", it) }
        // Each change must be in the cache files, as a reopened cache reads them.
        fun stored(id: Int) = CacheDelegate(folder.path).run { getFile(8, id).also { close() } }
        // The added png must show up as file 2 of index 8 in a reopened cache.
        click(editor, "Add sprite", png)
        assertNotNull(stored(2))
        // Selects the first sprite, which holds a single frame.
        editor.spriteTree.selectionPath = TreePath((root.getChildAt(0) as DefaultMutableTreeNode).path)
        // Removing a sprite's last frame and then keeping the sprite keeps that frame.
        Ui.click(editor, "Remove frame")
        // The first answer goes to the frame question, and the second to whether the emptied
        // sprite goes too.
        Ui.answer(JOptionPane.YES_OPTION)
        Ui.answer(JOptionPane.NO_OPTION)
        assertEquals(1, encoders[0].images.size)
        assertEquals(1, root.getChildAt(0).childCount)
        // The first sprite is still selected; click answers yes to the removal question.
        click(editor, "Remove sprite", png)
        // The removal deletes file 0 of index 8 from the stored cache.
        assertNull(stored(0))
        editor.dispose()
        cache.close()
    }

    @Test
    fun `frames come back from the cache as they were encoded`() {
        val frames = listOf(
            // Transparent, partly transparent, black, green, near black and red.
            image(3, 2, 0, 0x80FF0000.toInt(), 0xFF000000.toInt(), 0xFF00FF00.toInt(), 0xFF000001.toInt(), 0xFFFF0000.toInt()),
            image(2, 1, 0xFF0000FF.toInt(), 0xFFFF0000.toInt()),
        )
        val cache = CacheDelegate(SampleCache.build(dir).path)
        // Stores the encoded frames as file 0 of archive 2 in index 8, so that init decodes them
        // as sprite 2.
        cache.library.put(8, 2, 0, SpriteEncoder(2, frames.toMutableList()).encode().array())
        SpriteConfiguration.init(cache)
        val decoded = SpriteConfiguration.sprites.getValue(2).sprites!!.map { pixels(it.toBufferedImage()!!) }
        // The lists compare exact ARGB values, so the half-alpha red and the near black must come
        // through encoding unchanged.
        assertEquals(frames.map(::pixels), decoded)
        cache.close()
    }

    @Test
    fun `addSprite takes the next id and at most 255 colours`() {
        // sprites is shared state, so this test starts it with only id 4 present.
        SpriteEncoder.sprites.clear()
        SpriteEncoder.sprites[4] = SpriteEncoder(4)
        // Makes 256 distinct opaque colours, 0xFF000001 up to 0xFF000100, one for each pixel of a
        // 16 by 16 image.
        val colours = IntArray(256) { 0xFF000000.toInt() or (it + 1) }
        // With one colour too many, addSprite returns null.
        assertNull(SpriteEncoder.addSprite(image(16, 16, *colours)))
        // Pixel 0 becomes fully transparent, which leaves 255 opaque colours, and the sprite is
        // then accepted with id 5, one past the only id present.
        colours[0] = 0
        assertEquals(5, SpriteEncoder.addSprite(image(16, 16, *colours))?.id)
    }
}
