/*
 * Runs IndexTransfer.transfer on caches built by SampleCache in a JUnit temporary folder, checking
 * the message it returns and what the target holds afterwards. The first case copies index 5 from
 * a source that has an extra archive: the archive and its names should reach the target, and the
 * XTEA-keyed region should be counted as unreadable. The second case uses a bare target and
 * expects a refusal message with nothing written.
 */
package org.beldarex.rs3.feature

import com.displee.cache.CacheLibrary
import java.io.File
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IndexTransferTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `copies an index with its names and keeps what it cannot read`() {
        val source = SampleCache.build(File(dir, "source")).path
        val target = SampleCache.build(File(dir, "target")).path
        // The archive goes into the source only, so finding it by name in the target shows both
        // data and names were copied.
        CacheLibrary(source).apply {
            put(5, "sample", "notes", byteArrayOf(4, 5, 6))
            update()
            close()
        }

        val message = IndexTransfer.transfer(source, target, 5)

        // The region archive is under XTEA keys, so it is skipped and the target's own remains.
        assertTrue("1 archives could not be read" in message, message)
        CacheLibrary(target).apply {
            assertArrayEquals(byteArrayOf(4, 5, 6), data(5, "sample", "notes"))
            assertNotNull(data(5, SampleCache.REGION, SampleCache.KEYS))
            close()
        }
    }

    @Test
    fun `a target without the index is left alone with a message`() {
        val source = SampleCache.build(File(dir, "source")).path
        // These two empty files are the same bare start that SampleCache.build makes before
        // creating indices, so the target has no index 16.
        val target = File(dir, "target").apply { mkdirs() }
        File(target, "main_file_cache.dat2").createNewFile()
        File(target, "main_file_cache.idx255").createNewFile()

        val message = IndexTransfer.transfer(source, target.path, 16)

        assertTrue(message.startsWith("Index 16 does not exist in the target cache."), message)
        // A data file still of length zero shows the refusal wrote nothing to the target.
        assertTrue(File(target, "main_file_cache.dat2").length() == 0L)
    }
}
