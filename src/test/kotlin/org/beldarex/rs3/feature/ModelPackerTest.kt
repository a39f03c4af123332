/*
 * Drives the ModelPacker window the way a user would. The window is built and clicked on the Swing
 * event thread, the test thread waits for the run to end, and then the cache is reopened from disk
 * to check the packed model. The sample cache's index 7 already holds models 0 and 1, so the
 * single file in the folder should land after them.
 */
package org.beldarex.rs3.feature

import com.displee.cache.CacheLibrary
import java.io.File
import javax.swing.JButton
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.beldarex.rs3.app.Ui
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModelPackerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `packs a folder's models after the last one, one run at a time`() {
        val path = SampleCache.build(File(dir, "cache")).path
        val models = File(dir, "models").apply { mkdirs() }
        File(models, "new.dat").writeBytes(byteArrayOf(4, 5, 6))
        lateinit var packer: ModelPacker
        // Swing components are created on the event thread, so the packer is built inside
        // invokeAndWait.
        SwingUtilities.invokeAndWait { packer = ModelPacker(path) }
        val pack = Ui.find(packer, JButton::class) { it.text == "Pack models" }!!
        SwingUtilities.invokeAndWait {
            Ui.find(packer, JTextField::class)!!.text = models.path
            pack.doClick()
            // The run just started holds the button until it is done.
            assertFalse(pack.isEnabled)
        }
        // The lambda returns the log button only once it is enabled, and this is taken as the end
        // of the run. The wait happens on the test thread, so the event thread stays free for the
        // run to finish.
        Ui.waitFor("packing") { packer.openLogButton.takeIf { it.isEnabled } }
        assertTrue(pack.isEnabled)
        SwingUtilities.invokeAndWait { packer.dispose() }
        val reloaded = CacheLibrary(path)
        // Archive 2 comes right after models 0 and 1, and file 0 holds the file's bytes unchanged.
        assertArrayEquals(byteArrayOf(4, 5, 6), reloaded.data(7, 2, 0))
        reloaded.close()
    }
}
