/*
 * Declares the operations a cache backend must offer: reading files and archives by number or by
 * name, and writing files. It also covers building version tables, reading CRCs and ID counts,
 * updating, and closing.
 */
package org.beldarex.rs3.cache

import com.displee.cache.index.Index255
import java.io.IOException
import java.math.BigInteger

interface Cache {
    var index255: Index255?

    fun getFile(
        index: Int,
        archive: Int,
        file: Int = 0,
        xtea: IntArray? = null,
    ): ByteArray?

    fun getFile(
        index: Int,
        name: String,
        xtea: IntArray? = null,
    ): ByteArray?

    fun getArchive(
        indexId: Int,
        archiveId: Int,
    ): ByteArray?

    fun generateOldVersionTable(): ByteArray

    /**
     * The exponent and modulus are passed in by the caller.
     */
    fun generateNewVersionTable(exponent: BigInteger, modulus: BigInteger): ByteArray

    /**
     * Java callers must handle the declared IOException.
     */
    @Throws(IOException::class)
    fun close()

    fun getIndexCrc(indexId: Int): Int

    fun archiveCount(
        indexId: Int,
        archiveId: Int,
    ): Int

    fun lastFileId(
        indexId: Int,
        archive: Int,
    ): Int

    fun lastArchiveId(indexId: Int): Int

    /**
     * Looks up an archive by its name, while the overload below takes a number.
     */
    fun getArchiveId(
        index: Int,
        name: String,
    ): Int

    fun getArchiveId(
        index: Int,
        archive: Int,
    ): Int

    fun getArchives(index: Int): IntArray

    fun write(
        index: Int,
        archive: Int,
        file: Int,
        data: ByteArray,
        xteas: IntArray? = null,
    )

    fun update(): Boolean
}
