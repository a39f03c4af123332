package org.beldarex.rs3.cache

import com.displee.cache.CacheLibrary
import com.displee.cache.index.Index255
import java.math.BigInteger

/**
 * The cache the editors work on, set when one is opened.
 */
var cache: Cache? = null

/**
 * The Cache interface over rs-cache-library, opened on the cache folder at path.
 */
class CacheDelegate(path: String) : Cache {
    /**
     * The library opens in the constructor, so a bad folder throws here; openCache catches that
     * and shows a message.
     */
    val library = CacheLibrary(path)

    /**
     * Read once when the cache is opened.
     */
    override var index255: Index255? = library.index255

    override fun getFile(index: Int, archive: Int, file: Int, xtea: IntArray?): ByteArray? =
        library.data(index, archive, file, xtea)

    /**
     * Reads file 0 of the archive with that name.
     */
    override fun getFile(index: Int, name: String, xtea: IntArray?): ByteArray? =
        library.data(index, name, 0, xtea)

    /**
     * The archive as stored, still in its compressed container.
     */
    override fun getArchive(indexId: Int, archiveId: Int): ByteArray? =
        library.index(indexId).readArchiveSector(archiveId)?.data

    /**
     * The old table is built with no exponent or modulus; the new one uses the RSA exponent and
     * modulus it is given.
     */
    override fun generateOldVersionTable(): ByteArray = library.generateUkeys(false, null, null)

    override fun generateNewVersionTable(exponent: BigInteger, modulus: BigInteger): ByteArray =
        library.generateUkeys(true, exponent, modulus)

    override fun close() = library.close()

    override fun getIndexCrc(indexId: Int): Int = library.index(indexId).crc

    /**
     * The number of files in the archive; 0 when it does not exist.
     */
    override fun archiveCount(indexId: Int, archiveId: Int): Int =
        library.index(indexId).archive(archiveId)?.files()?.size ?: 0

    /**
     * -1 when the archive does not exist or has no files.
     */
    override fun lastFileId(indexId: Int, archive: Int): Int =
        library.index(indexId).archive(archive)?.last()?.id ?: -1

    /**
     * -1 when the index holds no archives.
     */
    override fun lastArchiveId(indexId: Int): Int = library.index(indexId).last()?.id ?: -1

    override fun getArchiveId(index: Int, name: String): Int = library.index(index).archiveId(name)

    /**
     * Finds the archive by its name hash; -1 when none has it.
     */
    override fun getArchiveId(index: Int, archive: Int): Int =
        library.index(index).archives().firstOrNull { it.hashName == archive }?.id ?: -1

    override fun getArchives(index: Int): IntArray = library.index(index).archiveIds()

    /**
     * This only puts the data into the library; update() is the separate step that commits
     * changes.
     */
    override fun write(index: Int, archive: Int, file: Int, data: ByteArray, xteas: IntArray?) {
        library.put(index, archive, file, data, xteas)
    }

    /**
     * Any exception becomes false, so the caller cannot see the cause.
     */
    override fun update(): Boolean = try {
        library.update()
        true
    } catch (e: Exception) {
        false
    }
}
