/*
 * Provides walk and saveInEditor, which the NPC tests in this package also use, and tests the item
 * editor with them. saveInEditor builds a sample cache and points EditorConsts.library at it. It
 * then runs the row selection, every typed edit and the Save click in one event-thread task.
 * Afterwards it disposes the editor, closes the cache and reads the result from a freshly opened
 * one. The export test builds ItemEditor over definitions made in memory, with no cache.
 */
package org.beldarex.rs3.cache.definition.editor

import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.beldarex.rs3.app.util.EditorConsts
import org.beldarex.rs3.cache.CacheDelegate
import org.beldarex.rs3.cache.definition.data.ItemDefinition
import org.beldarex.rs3.cache.definition.decoder.ItemDecoder
import org.beldarex.rs3.sample.SampleCache
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Every component below this one, depth first.
 */
internal fun Container.walk(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.walk() ?: emptyList()) }

/**
 * Opens the editor over a sample cache in folder, selects the row, types each text into the field
 * after its label and clicks Save; then returns what read finds in the cache opened again.
 */
internal fun <T> saveInEditor(
    folder: File,
    open: (CacheDelegate) -> DefinitionEditor<*>,
    row: Int,
    vararg edits: Pair<String, String>,
    read: (CacheDelegate) -> T
): T {
    val cache = CacheDelegate(SampleCache.build(folder).path)
    // EditorConsts.library is global, so it is pointed at this cache before the editor is opened.
    EditorConsts.library = cache.library
    val editor = open(cache)
    SwingUtilities.invokeAndWait {
        val all = editor.walk()
        // single throws unless the editor has exactly one list, and the row is selected before any
        // field is typed.
        all.filterIsInstance<JList<*>>().single().selectedIndex = row
        // Each text goes into the first text field after its label in walk order. A missing label
        // gives index -1, and drop(-1) throws.
        edits.forEach { (label, text) ->
            val at = all.indexOfFirst { it is JLabel && it.text == label }
            (all.drop(at).first { it is JTextField } as JTextField).text = text
        }
        all.filterIsInstance<JButton>().single { it.text == "Save" }.doClick()
    }
    editor.dispose()
    cache.close()
    // A new CacheDelegate reads what Save wrote to disk, and it is closed as soon as read returns.
    return CacheDelegate(folder.path).let { fresh -> read(fresh).also { fresh.close() } }
}

class ItemEditorTest {
    @TempDir
    lateinit var folder: File

    @Test
    fun `an item saved in the editor comes back from the cache`() {
        var updated: ItemDefinition? = null
        val read = saveInEditor(folder, { ItemEditor(ItemDecoder(it).getAll()) { def -> updated = def } }, 1,
            "Name" to "Sharp sword", "Cost" to "500", "Stack IDs" to "[7,8]") { ItemDecoder(it).get(1) }
        // updated is set by the editor's callback during Save, so this checks that the callback
        // received the definition that was stored.
        assertEquals(updated, read)
        assertEquals("Sharp sword", read.name)
        assertEquals(500, read.cost)
        // Two ids typed, ten slots stored.
        assertEquals(listOf(7, 8) + List(8) { 0 }, read.stackIds?.toList())
    }

    @Test
    fun `the export writes the chosen field for each item`() {
        val items = mutableListOf(
            ItemDefinition(id = 3, options = arrayOf("Eat", null, null, null, "Drop")),
            ItemDefinition(id = 9, params = hashMapOf(5L to "x"))
        )
        val editor = ItemEditor(items) {}
        val file = File(folder, "options.txt")
        editor.exportField("options", file)
        // Item 9 sets no options, yet its line ends in Drop, so the export prints what
        // ItemDefinition holds by default. Each array prints as comma-joined values after the id
        // and a tab.
        assertEquals(listOf("3\tEat,null,null,null,Drop", "9\tnull,null,null,null,Drop"), file.readLines())
        editor.exportField("params", file)
        // A definition without params exports null, and a map exports each entry as key=value.
        assertEquals(listOf("3\tnull", "9\t5=x"), file.readLines())
        editor.dispose()
    }
}
