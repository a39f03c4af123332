/*
 * Links a Swing colour chooser and a text field so both show one colour, the field in the cache's
 * packed HSL form. Picking a colour converts it with rgbToHsl and writes the number and its three
 * parts. Typing a number in range converts it back with hslToRgb and moves the chooser. The
 * updating flag stops each side's change from echoing back. Both conversions lose precision, so a
 * colour does not always return exactly.
 */
package org.beldarex.rs3.feature

import org.beldarex.rs3.app.WindowManager
import org.beldarex.rs3.app.util.SwingUtils.setTextPrompt
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JColorChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Shows a colour as the cache's packed 16-bit HSL value (hue 6 bits, saturation 3, lightness 7),
 * the value the editors' "Changed colors" fields take, and the colour of a typed value.
 */
class ColorPicker : JFrame("Color Picker") {

    private val chooser = JColorChooser()

    private val valueField = JTextField(8).apply {
        setTextPrompt("HSL value (0-65535)")
        toolTipText = "Type a packed HSL value to see its colour"
    }

    private val partsLabel = JLabel()

    // Set while one side writes the other, so the two listeners do not feed each other.
    private var updating = false

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        WindowManager.register(this)

        val valuePanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(JLabel("HSL:"))
            add(valueField)
            add(partsLabel)
        }
        val content = JPanel(BorderLayout(8, 8)).apply {
            border = EmptyBorder(10, 10, 10, 10)
            add(chooser, BorderLayout.CENTER)
            add(valuePanel, BorderLayout.SOUTH)
        }
        add(content)

        // This listener also fires when typed() sets the chooser's colour; the flag keeps it from
        // overwriting the text the user is typing.
        chooser.selectionModel.addChangeListener {
            if (!updating) {
                updating = true
                showValue(rgbToHsl(chooser.color.rgb))
                updating = false
            }
        }
        valueField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent?) = typed()
            override fun removeUpdate(e: DocumentEvent?) = typed()
            override fun changedUpdate(e: DocumentEvent?) = typed()
        })

        // Setting the colour fires the listener above, so the field opens with red's value, 960
        // (hue 0, saturation 7, lightness 64).
        chooser.color = Color.RED
        pack()
        setLocationRelativeTo(null)
    }

    private fun typed() {
        if (updating) return
        // Text that is not a whole number in 0..65535 is ignored, and the chooser keeps its
        // colour.
        val value = valueField.text.trim().toIntOrNull()?.takeIf { it in 0..0xFFFF } ?: return
        updating = true
        chooser.color = Color(hslToRgb(value))
        showParts(value)
        updating = false
    }

    private fun showValue(hsl: Int) {
        valueField.text = hsl.toString()
        showParts(hsl)
    }

    private fun showParts(hsl: Int) {
        partsLabel.text = "hue ${hsl shr 10 and 0x3F}, saturation ${hsl shr 7 and 0x7}, lightness ${hsl and 0x7F}"
    }

    companion object {

        /** Packs an RGB colour (alpha ignored) as (hue shl 10) or (saturation shl 7) or lightness. */
        fun rgbToHsl(rgb: Int): Int {
            val r = (rgb shr 16 and 0xFF) / 255.0
            val g = (rgb shr 8 and 0xFF) / 255.0
            val b = (rgb and 0xFF) / 255.0
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            val delta = max - min
            val l = (max + min) / 2
            // Grey has delta 0 and returns before the division, so the divisor is never zero here.
            val s = if (delta == 0.0) 0.0 else delta / (1 - abs(2 * l - 1))
            val h = when {
                delta == 0.0 -> 0.0
                max == r -> ((g - b) / delta + 6) % 6
                max == g -> (b - r) / delta + 2
                else -> (r - g) / delta + 4
            } / 6
            // A hue just below a full turn rounds to 64, and the mask wraps it to 0, which is the
            // same red.
            val hue = (h * 64).roundToInt() and 0x3F
            val saturation = (s * 7).roundToInt().coerceIn(0, 7)
            val lightness = (l * 127).roundToInt()
            return (hue shl 10) or (saturation shl 7) or lightness
        }

        /** Unpacks a packed HSL value to an RGB colour (no alpha). */
        fun hslToRgb(hsl: Int): Int {
            // The 6-bit hue becomes a sector from 0 up to below 6. The sector's integer part
            // chooses which channel gets c and which gets x.
            val h = (hsl shr 10 and 0x3F) / 64.0 * 6
            val s = (hsl shr 7 and 0x7) / 7.0
            val l = (hsl and 0x7F) / 127.0
            val c = (1 - abs(2 * l - 1)) * s
            val x = c * (1 - abs(h % 2 - 1))
            val m = l - c / 2
            val (r, g, b) = when (h.toInt()) {
                0 -> Triple(c, x, 0.0)
                1 -> Triple(x, c, 0.0)
                2 -> Triple(0.0, c, x)
                3 -> Triple(0.0, x, c)
                4 -> Triple(x, 0.0, c)
                else -> Triple(c, 0.0, x)
            }
            // m raises every channel to the lightness. For example, 960 gives c ≈ 0.992 and m ≈
            // 0.008, so the result is 0xFF0202, close to the red it came from.
            fun channel(v: Double) = ((v + m) * 255).roundToInt().coerceIn(0, 255)
            return (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
        }
    }
}
