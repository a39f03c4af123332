/*
 * Tests CacheDelegate against a sample cache built fresh in a temporary folder for each test. It
 * covers reads of files and archives by id and by name, writes that persist only after update,
 * update on a closed cache, and the two version tables with their signature.
 */
package org.beldarex.rs3.cache

import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import org.beldarex.rs3.cache.definition.decoder.ObjectDecoder
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CacheDelegateTest {
    @TempDir
    lateinit var dir: File

    private fun open() = CacheDelegate(SampleCache.build(dir).path)

    @Test
    fun `reads files, archives, counts and ids`() {
        val cache = open()
        assertEquals("Sample door", ObjectDecoder(cache).get(0).name)
        // The region archive can only be read with its XTEA keys, and its 64 bytes hold 0 through
        // 63.
        assertArrayEquals(ByteArray(64) { it.toByte() }, cache.getFile(5, SampleCache.REGION, SampleCache.KEYS))
        val region = cache.getArchiveId(5, SampleCache.REGION)
        // An archive can be looked up by name or by the name's hash, and a name the index lacks
        // gives -1.
        assertEquals(region, cache.getArchiveId(5, SampleCache.REGION.hashCode()))
        assertEquals(-1, cache.getArchiveId(5, "l1_1".hashCode()))
        assertArrayEquals(intArrayOf(0, 1), cache.getArchives(7))
        assertEquals(1, cache.lastArchiveId(7))
        assertEquals(-1, cache.lastArchiveId(0))
        assertEquals(4, cache.lastFileId(16, 0))
        assertEquals(5, cache.archiveCount(16, 0))
        // An archive the index does not hold gives a count of 0.
        assertEquals(0, cache.archiveCount(16, 9))
        assertTrue(cache.getArchive(7, 1)!!.size > 32)
        assertTrue(cache.getIndexCrc(16) != 0)
        cache.close()
    }

    @Test
    fun `a write comes back after update and reopening`() {
        val cache = open()
        cache.write(7, 2, 0, byteArrayOf(1, 2, 3))
        assertTrue(cache.update())
        cache.close()
        // A new delegate on the same folder shows the write reached disk.
        assertArrayEquals(byteArrayOf(1, 2, 3), CacheDelegate(dir.path).getFile(7, 2))
    }

    @Test
    fun `update reports a failure instead of throwing`() {
        val cache = open()
        cache.write(7, 2, 0, byteArrayOf(1))
        cache.close()
        // Writing and then closing makes update fail, and it reports this by returning false.
        assertFalse(cache.update())
    }

    @Test
    fun `version tables hold each index's crc and revision, the new one signed`() {
        val cache = open()
        val count = cache.library.indices().size
        val old = ByteBuffer.wrap(cache.generateOldVersionTable())
        // The old table takes 8 bytes per index with the crc first, so index 16's crc sits at
        // offset 128.
        assertEquals(count * 8, old.capacity())
        assertEquals(cache.getIndexCrc(16), old.getInt(16 * 8))

        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val private = keys.private as RSAPrivateKey
        val signed = cache.generateNewVersionTable(private.privateExponent, private.modulus)
        // The new table opens with one count byte and then 72 bytes per index, so index 16's crc
        // is at 1 + 16 * 72 = 1153.
        assertEquals(cache.getIndexCrc(16), ByteBuffer.wrap(signed).getInt(1 + 16 * 72))
        // The signature opens with the public key to a zero byte and the table's 64-byte digest.
        val digest = BigInteger(signed.copyOfRange(1 + count * 72, signed.size)).modPow((keys.public as RSAPublicKey).publicExponent, private.modulus)
        // A 64-byte digest is 512 bits, but leading zero bits lower the bit length, so a range is
        // checked.
        assertTrue(digest.bitLength() in 400..512)
        cache.close()
    }
}
