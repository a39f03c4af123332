/*
 * Builds a Swing settings form whose controls start from an EditorSettings instance (Main.settings
 * by default) and write each change straight back to it. The controls are created as properties
 * first; init then places a grid of them above a right-aligned Close button and attaches
 * listeners. Every checkbox click and every edit of the cache path sets the matching property and
 * calls save() at once, with no separate apply step. refreshFields copies the current settings
 * values back into the controls.
 */
package org.beldarex.rs3.app.menu.layout

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import org.beldarex.rs3.app.Main
import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.menu.EditorSettings

class SettingsPanel(private val settings: EditorSettings = Main.settings) : JPanel() {
    /**
     * Property initializers run before init, so these controls already exist when
     * createSettingsPanel places them and adds the document listener to cacheField.
     */
    private val cacheField = JTextField(settings.cacheLocation, 20).apply { font = Font("JetBrains Mono", Font.PLAIN, 12) }
    private val themeCheck = JCheckBox("Use Original Theme", settings.originalTheme).apply { font = Font("JetBrains Mono", Font.PLAIN, 12) }
    private val loggingCheck = JCheckBox("Enable Logging", settings.enableLogging).apply { font = Font("JetBrains Mono", Font.PLAIN, 12) }
    private val resizableCheck = JCheckBox("Resizable Window", settings.resizable).apply { font = Font("JetBrains Mono", Font.PLAIN, 12) }

    init {
        layout = BorderLayout()
        border = EmptyBorder(15, 15, 15, 15)
        background = Color(240, 240, 240)

        add(createSettingsPanel(), BorderLayout.NORTH)
        add(createButtonPanel(), BorderLayout.SOUTH)

        themeCheck.addActionListener {
            settings.originalTheme = themeCheck.isSelected
            settings.save()
        }
        // The box is shown but disabled, so user clicks never reach the listener above.
        themeCheck.isEnabled = false

        loggingCheck.addActionListener {
            settings.enableLogging = loggingCheck.isSelected
            settings.save()
        }

        resizableCheck.addActionListener {
            settings.resizable = resizableCheck.isSelected
            settings.save()
            WindowManager.updateResizable(settings.resizable)
        }
    }

    private fun createSettingsPanel(): JPanel {
        val panel = JPanel(GridBagLayout()).apply { background = Color(240, 240, 240) }
        // One constraints object is reused for every cell; GridBagLayout copies the constraints on
        // add, so later edits to gbc leave placed components where they are.
        val gbc = GridBagConstraints().apply {
            insets = Insets(8, 8, 8, 8)
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
        }
        // Rows run: header 0, cache row 1, Appearance header 2, then checkboxes at 3, 4 and 5.
        var y = 0

        gbc.apply {
            gridx = 0; gridy = y; gridwidth = 3
        }.also {
            panel.add(JLabel("Cache Settings").apply { font = Font("JetBrains Mono", Font.BOLD, 14) }, it)
        }
        y++

        gbc.gridwidth = 1
        // With gridwidth back to 1, the label, field and Browse button each take one of the three
        // columns the header spans.
        gbc.gridx = 0; gbc.gridy = y
        panel.add(JLabel("Cache Location:"), gbc)

        gbc.gridx = 1
        panel.add(cacheField, gbc)

        gbc.gridx = 2
        panel.add(JButton("Browse").apply {
            font = Font("JetBrains Mono", Font.PLAIN, 12)
            background = Color(220, 220, 220)
            border = BorderFactory.createLineBorder(Color.GRAY)
            addActionListener {
                JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }.let {
                    if (it.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                        val path = it.selectedFile.absolutePath
                        // Setting the text also fires the document listener below, so the same
                        // path is saved more than once per Browse.
                        cacheField.text = path
                        settings.cacheLocation = path
                        settings.save()
                    }
                }
            }
        }, gbc)
        y++

        cacheField.document.addDocumentListener(object : DocumentListener {
            // Insert, remove and attribute changes all go to update, so each typed or deleted
            // character rewrites cacheLocation and calls save.
            override fun insertUpdate(e: DocumentEvent?) = update()
            override fun removeUpdate(e: DocumentEvent?) = update()
            override fun changedUpdate(e: DocumentEvent?) = update()
            private fun update() {
                settings.cacheLocation = cacheField.text
                settings.save()
            }
        })

        gbc.apply {
            gridx = 0; gridy = y; gridwidth = 3
        }.also {
            panel.add(JLabel("Appearance").apply { font = Font("JetBrains Mono", Font.BOLD, 14); border = EmptyBorder(10, 0, 0, 0) }, it)
        }
        y++

        gbc.gridwidth = 3
        // gridwidth 3 lets each checkbox span all columns; only gridy changes for the next two
        // rows.
        gbc.gridx = 0; gbc.gridy = y
        panel.add(themeCheck, gbc)
        y++

        gbc.gridy = y
        panel.add(loggingCheck, gbc)
        y++

        gbc.gridy = y
        panel.add(resizableCheck, gbc)
        y++

        return panel
    }

    private fun createButtonPanel(): JPanel = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        background = Color(240, 240, 240)
        add(JButton("Close").apply {
            font = Font("JetBrains Mono", Font.PLAIN, 12)
            background = Color(220, 220, 220)
            border = BorderFactory.createLineBorder(Color.GRAY)
            addActionListener { this@SettingsPanel.isVisible = false }
        })
    }

    /**
     * Setting cacheField.text fires the document listener and saves again, while setSelected does
     * not fire the checkboxes' ActionListeners.
     */
    fun refreshFields() {
        cacheField.text = settings.cacheLocation
        themeCheck.isSelected = settings.originalTheme
        loggingCheck.isSelected = settings.enableLogging
        resizableCheck.isSelected = settings.resizable
    }
}
