/*
 * Tests the object editor over a sample cache that is built before each test. open sets the global
 * cache, EditorConsts.library and ObjectDecoder.INSTANCE to one CacheDelegate and shows the editor
 * on the event thread. close disposes the editor there and closes that global cache. The tests
 * drive the list and buttons through Ui, and they check saved objects by decoding a newly opened
 * CacheDelegate.
 */
package org.beldarex.rs3.cache.definition.editor

import java.io.File
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.beldarex.rs3.app.Ui
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.cache.CacheDelegate
import org.beldarex.rs3.cache.cache
import org.beldarex.rs3.cache.definition.data.ObjectDefinition
import org.beldarex.rs3.cache.definition.decoder.ObjectDecoder
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ObjectEditorTest {
    @TempDir
    lateinit var dir: File
    private lateinit var editor: ObjectEditor
    private lateinit var list: JList<*>

    @BeforeEach
    fun open() {
        val delegate = CacheDelegate(SampleCache.build(dir).path)
        // All three globals are set to this test's cache before the editor is built.
        cache = delegate
        EditorConsts.library = delegate.library
        ObjectDecoder.INSTANCE = ObjectDecoder(delegate)
        // The editor is built and shown on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait { editor = ObjectEditor(ObjectDecoder.INSTANCE.getAll()) {}.apply { isVisible = true } }
        list = Ui.find(editor, JList::class)!!
    }

    @AfterEach
    fun close() {
        SwingUtilities.invokeAndWait { editor.dispose() }
        cache?.close()
    }

    @Test
    fun `lists the cache's objects`() {
        // The sample cache holds five objects, and the first is named Sample door.
        assertEquals(5, list.model.size)
        assertEquals("Sample door", (list.model.getElementAt(0) as ObjectDefinition).name)
    }

    @Test
    fun `an object saved after one edit keeps its other fields`() {
        // Fields the form shows and the edit below leaves alone.
        (list.model.getElementAt(0) as ObjectDefinition).apply {
            recolourPalette = byteArrayOf(1, 2, 3)
            varbit = 7
            transforms = intArrayOf(5, -1)
            params = hashMapOf(528L to "Open", 1L to 5)
        }
        SwingUtilities.invokeAndWait { list.selectedIndex = 0 }
        val label = Ui.find(editor, JLabel::class) { it.text == "Size X" }!!
        // The Size X field is the component right after its label within the same parent.
        val sizeX = label.parent.components[label.parent.components.indexOf(label) + 1] as JTextField
        SwingUtilities.invokeAndWait { sizeX.text = "3" }
        Ui.click(editor, "Save")
        // The save message names the object's id and name.
        assertEquals("Saved object 0 - Sample door", Ui.answer())
        // Decoding from a new CacheDelegate checks the bytes written to disk rather than the
        // objects held in the list.
        val reloaded = ObjectDecoder(CacheDelegate(dir.path)).get(0)
        assertEquals(3, reloaded.sizeX)
        assertEquals("Sample door", reloaded.name)
        // modelIds and modelTypes come from the sample cache and are untouched by the edit.
        assertArrayEquals(intArrayOf(0), reloaded.modelIds)
        assertArrayEquals(intArrayOf(10), reloaded.modelTypes)
        assertArrayEquals(byteArrayOf(1, 2, 3), reloaded.recolourPalette)
        assertArrayEquals(intArrayOf(5, -1), reloaded.transforms)
        assertEquals(hashMapOf(528L to "Open", 1L to 5), reloaded.params)
    }

    @Test
    fun `two clones made before a save get ids of their own`() {
        // Each pass selects the first object again, clones it and collects the message that is
        // shown.
        val messages = List(2) {
            SwingUtilities.invokeAndWait { list.selectedIndex = 0 }
            Ui.click(editor, "Clone")
            Ui.answer()
        }
        // The two clones follow the five sample objects as ids 5 and 6, even though nothing was
        // saved between them.
        assertEquals(listOf(5, 6), (5..6).map { (list.model.getElementAt(it) as ObjectDefinition).id })
        assertEquals("OBJECT ID: 0 duplicated with new ID: 6", messages[1])
    }
}
