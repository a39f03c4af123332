/*
 * Adds form rows to a panel laid out with GridBagConstraints: bold titles, separators, labelled
 * text fields and pairs of check boxes, each placed at a row the caller gives. Every created input
 * is stored in a map the caller passes in, under a key, so the caller can read the values later.
 * Most helpers clone the passed constraints and leave the caller's object untouched, but addField
 * sets its fields in place, so the caller sees them changed afterwards. Two helpers stand apart:
 * one lays a grey prompt over a text component, and one opens a URL in the desktop browser.
 */
package org.beldarex.rs3.app.util

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.Insets
import java.io.IOException
import java.net.URI
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.text.JTextComponent

object SwingUtils {

    /**
     * Puts a horizontal line across the whole row, from column 0 to the end of the row, with 10 px
     * of space above and below it.
     */
    fun addSeparator(panel: JPanel, c: GridBagConstraints, row: Int) {
        val sep = JSeparator(SwingConstants.HORIZONTAL)
        val gbc = (c.clone() as GridBagConstraints).apply {
            gridy = row
            gridx = 0
            gridwidth = GridBagConstraints.REMAINDER
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            insets = Insets(10, 8, 10, 8)
        }
        // A preferred width of 0 leaves the width to the horizontal fill, and both sizes keep the
        // line one pixel high.
        sep.preferredSize = Dimension(0, 1)
        sep.maximumSize = Dimension(536870911, 1)
        panel.add(sep, gbc)
    }


    /**
     * Replaces the component's layout with BorderLayout and adds the prompt as a child label; the
     * prompt shows only while the text is empty.
     */
    fun JTextComponent.setTextPrompt(prompt: String) {
        val lbl = JLabel(prompt).apply {
            foreground = java.awt.Color.GRAY
            font = this@setTextPrompt.font
            isVisible = this@setTextPrompt.text.isEmpty()
        }

        layout = BorderLayout()
        add(lbl, BorderLayout.LINE_START)

        // The listener sits on the document present at this call, and all three kinds of event run
        // the same emptiness check.
        document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: javax.swing.event.DocumentEvent?) = check()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent?) = check()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent?) = check()
            private fun check() {
                lbl.isVisible = this@setTextPrompt.text.isEmpty()
            }
        })
    }

    /**
     * The title spans the full row but is not stretched, so the bold label stays on the left edge.
     */
    fun addTitle(
        panel: JPanel,
        c: GridBagConstraints,
        title: String,
        row: Int
    ) {
        val titleLabel = JLabel(title).apply {
            // The bold font is built from the label's current font, so its size and family stay
            // the same.
            font = font.deriveFont(Font.BOLD)
        }
        (c.clone() as GridBagConstraints).apply {
            gridy = row
            gridx = 0
            gridwidth = GridBagConstraints.REMAINDER
            insets = Insets(10, 4, 2, 4)
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.NONE
            weightx = 1.0
            weighty = 0.0
        }.let { gc ->
            panel.add(titleLabel, gc)
        }
    }

    /**
     * Puts the label in column 0 and the field in column 1 of the given row. The passed
     * constraints are changed in place and stay changed after the call.
     */
    fun addField(
        panel: JPanel,
        constraints: GridBagConstraints,
        label: String,
        key: String,
        row: Int,
        map: MutableMap<String, JTextField>,
        tooltip: String? = null
    ) {
        constraints.apply {
            gridy = row
            gridx = 0
            gridwidth = 1
            weightx = 0.0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.LINE_START
        }
        val jLabel = JLabel(label)
        // Every label gets the same preferred width, MIN_LABEL_WIDTH (150), while keeping its own
        // height, so the fields in stacked rows start in one column.
        jLabel.preferredSize = Dimension(MIN_LABEL_WIDTH, jLabel.preferredSize.height)
        if (tooltip != null) {
            jLabel.toolTipText = tooltip
        }
        panel.add(jLabel, constraints)
        constraints.apply {
            gridx = 1
            gridwidth = 1
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
        }
        val tf = JTextField().apply {
            minimumSize = Dimension(MIN_FIELD_WIDTH, preferredSize.height)
            maximumSize = Dimension(MAX_FIELD_WIDTH, preferredSize.height)
            if (tooltip != null) {
                toolTipText = tooltip
            }
        }
        panel.add(tf, constraints)
        // A repeated key replaces the earlier entry in the map, but the earlier field stays on the
        // panel.
        map[key] = tf
    }

    /**
     * Both boxes sit in one cell that spans the full row.
     */
    fun addTwoCheckBoxesFull(
        panel: JPanel,
        c: GridBagConstraints,
        label1: String,
        key1: String,
        label2: String,
        key2: String,
        row: Int,
        map: MutableMap<String, JCheckBox>
    ) {
        val cb1 = JCheckBox(label1)
        val cb2 = JCheckBox(label2)

        // If key1 equals key2, only cb2 remains in the map.
        map[key1] = cb1
        map[key2] = cb2

        // FlowLayout packs the boxes to the left with a 4 px gap, and placing that panel at WEST
        // of a BorderLayout keeps them on the left while the row stretches.
        val innerPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            add(cb1)
            add(cb2)
        }

        val cbPanel = JPanel(BorderLayout()).apply {
            add(innerPanel, BorderLayout.WEST)
        }

        (c.clone() as GridBagConstraints).apply {
            gridx = 0
            gridy = row
            gridwidth = GridBagConstraints.REMAINDER
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
        }.let {
            panel.add(cbPanel, it)
        }
    }

    /**
     * Unlike addField, the label keeps its natural width, the field takes the rest of the row, and
     * the caller's constraints are cloned, not changed.
     */
    fun addFieldFullWidth(
        panel: JPanel,
        c: GridBagConstraints,
        label: String,
        key: String,
        row: Int,
        map: MutableMap<String, JTextField>
    ) {
        val lbl = JLabel(label).apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        val field = JTextField()

        map[key] = field

        (c.clone() as GridBagConstraints).apply {
            gridx = 0
            gridy = row
            gridwidth = 1
            weightx = 0.0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.WEST
        }.let {
            panel.add(lbl, it)
        }

        (c.clone() as GridBagConstraints).apply {
            gridx = 1
            gridy = row
            gridwidth = GridBagConstraints.REMAINDER
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
        }.let {
            panel.add(field, it)
        }
    }

    private const val MIN_LABEL_WIDTH = 150
    private const val MIN_FIELD_WIDTH = 100
    private const val MAX_FIELD_WIDTH = 200

    /**
     * Only an IOException from browse is caught and printed. A null or malformed url makes
     * URI.create throw, and that exception reaches the caller.
     */
    fun openWebPage(url: String?) {
        try {
            val uri = URI.create(url)
            Desktop.getDesktop().browse(uri)
        } catch (e: IOException) {
            println(e.message)
        }
    }

}
