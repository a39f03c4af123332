/*
 * Tests ColorPicker's window and its rgbToHsl and hslToRgb conversions. The packed values used
 * here keep hue from bit 10 up, saturation in bits 7 to 9 and lightness in the low seven bits.
 */
package org.beldarex.rs3.feature

import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.JColorChooser
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ColorPickerTest {
    private fun find(c: Component, test: (Component) -> Boolean): Component? =
        if (test(c)) c else (c as? Container)?.components?.firstNotNullOfOrNull { find(it, test) }

    @Test
    fun `the window shows the chosen colour's value and the colour of a typed value`() {
        SwingUtilities.invokeAndWait {
            val picker = ColorPicker()
            val chooser = find(picker) { it is JColorChooser } as JColorChooser
            // The tooltip picks out the packed-value field from the window's other text fields.
            val field = find(picker) { it is JTextField && it.toolTipText == "Type a packed HSL value to see its colour" } as JTextField

            chooser.color = Color.WHITE
            // White packs to lightness 127, with hue and saturation both 0.
            assertEquals("127", field.text)
            // Hue 21, saturation 7 and lightness 64 pack to 21504 + 896 + 64 = 22464.
            val green = (21 shl 10) or (7 shl 7) or 64
            field.text = "$green"
            assertEquals(Color(ColorPicker.hslToRgb(green)), chooser.color)
            picker.dispose()
        }
    }

    @Test
    fun `colours pack to hue, saturation and lightness and back within the format's precision`() {
        // Pure red packs to hue 0, full saturation 7 and middle lightness 64.
        assertEquals((0 shl 10) or (7 shl 7) or 64, ColorPicker.rgbToHsl(0xFF0000))
        assertEquals(127, ColorPicker.rgbToHsl(0xFFFFFF))
        assertEquals(0, ColorPicker.rgbToHsl(0x000000))
        assertEquals(64, ColorPicker.rgbToHsl(0x808080))

        for (rgb in intArrayOf(0xFF0000, 0xFFFFFF, 0x000000, 0x808080)) {
            val back = ColorPicker.hslToRgb(ColorPicker.rgbToHsl(rgb))
            for (shift in intArrayOf(0, 8, 16)) {
                // Each channel, picked out by a shift of 0, 8 or 16 bits, may drift by at most 4
                // after the round trip.
                assertTrue(abs((rgb shr shift and 0xFF) - (back shr shift and 0xFF)) <= 4, "%06x gave %06x".format(rgb, back))
            }
        }
    }
}
