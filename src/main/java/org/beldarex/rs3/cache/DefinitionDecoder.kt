package org.beldarex.rs3.cache

import org.beldarex.rs3.core.buffer.read.BufferReader
import org.beldarex.rs3.core.buffer.read.Reader

/**
 * Reads definitions of one index, stored as opcode, payload, ..., 0. By default a definition
 * lies in archive id ushr 8, file id and 0xFF.
 */
abstract class DefinitionDecoder<T : Definition>(val cache: Cache, val index: Int) {

    abstract fun create(): T

    /**
     * Example: id 1000 is 3 * 256 + 232, so archive 3, file 232.
     */
    open fun getArchive(id: Int): Int = id ushr 8

    open fun getFile(id: Int): Int = id and 0xFF

    abstract fun T.read(opcode: Int, buffer: Reader)

    /**
     * The definition of this id, with defaults where the cache holds none.
     */
    fun get(id: Int): T {
        val definition = create()
        definition.id = id
        // A missing file gives create()'s defaults with only the id set.
        val data = cache.getFile(index, getArchive(id), getFile(id)) ?: return definition
        readLoop(definition, BufferReader(data))
        return definition
    }

    fun readLoop(definition: T, buffer: Reader) {
        // The loop also stops at the end of the data, so a definition without its closing 0 still
        // reads.
        while (buffer.position() < buffer.array().size) {
            val opcode = buffer.readUnsignedByte()
            if (opcode == 0) {
                break
            }
            // An opcode that read() does not handle consumes no payload bytes.
            definition.read(opcode, buffer)
        }
    }
}
