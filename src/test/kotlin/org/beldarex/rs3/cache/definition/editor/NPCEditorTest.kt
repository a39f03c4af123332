/*
 * Tests the NPC editor through saveInEditor and walk from ItemEditorTest, covering typed fields,
 * the form's unknown numbers and the field export. The unknown-number test first reads the labels
 * from an editor over a blank NPC and types a distinct number into each one. It then saves NPC 2
 * and reads the form again from an editor over the reopened cache.
 */
package org.beldarex.rs3.cache.definition.editor

import java.io.File
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.beldarex.rs3.cache.definition.data.NPCDefinition
import org.beldarex.rs3.cache.definition.decoder.NPCDecoder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NPCEditorTest {
    @TempDir
    lateinit var folder: File

    @Test
    fun `an NPC saved in the editor comes back from the cache`() {
        // Row 2 holds the sample cow. Transforms keep their -1 entries, and changed colours come
        // back in the same bracket form they were typed in.
        val read = saveInEditor(folder, { NPCEditor(NPCDecoder(it).getAll()) {} }, 2, "Combat level" to "77",
            "Transforms" to "[4,-1,6,-1]", "Changed colors" to "[10,20]") { NPCDecoder(it).get(2) }
        assertEquals("Sample cow", read.name)
        assertEquals(77, read.combat)
        assertEquals(listOf(4, -1, 6, -1), read.transforms?.toList())
        assertEquals("[10,20]", read.getChangedModelColors())
    }

    @Test
    fun `each unknown number typed in the NPC form comes back after a save`() {
        val typed = unknownsShown(NPCEditor(mutableListOf(NPCDefinition(id = 2))) {}, 0).keys
            .mapIndexed { i, label -> label to "${i + 5}" }
        val shown = saveInEditor(folder, { NPCEditor(NPCDecoder(it).getAll()) {} }, 2, *typed.toTypedArray()) {
            unknownsShown(NPCEditor(NPCDecoder(it).getAll()) {}, 2)
        }
        assertEquals(typed.toMap(), shown)
    }

    /** The fields of the form's Unknown numbers by label, as the editor shows the NPC in row. */
    private fun unknownsShown(editor: NPCEditor, row: Int): Map<String, String> {
        val shown = LinkedHashMap<String, String>()
        SwingUtilities.invokeAndWait {
            val all = editor.walk()
            all.filterIsInstance<JList<*>>().single().selectedIndex = row
            // Pairs each component with the next one in walk order, so a field counts only if it
            // comes straight after its label.
            all.zipWithNext().forEach { (label, field) ->
                if (label is JLabel && label.text.startsWith("anInt") && field is JTextField) shown[label.text] = field.text
            }
            // The editor is disposed in the same event task, once its fields have been read.
            editor.dispose()
        }
        return shown
    }

    @Test
    fun `the export writes the chosen field for each NPC`() {
        val npcs = mutableListOf(NPCDefinition(id = 4, modelIds = intArrayOf(1, -1)), NPCDefinition(id = 6))
        val editor = NPCEditor(npcs) {}
        val file = File(folder, "models.txt")
        editor.exportField("modelIds", file)
        // Ids are shown as the cache's unsigned shorts.
        assertEquals(listOf("4\t1,65535", "6\tnull"), file.readLines())
        editor.dispose()
    }
}
