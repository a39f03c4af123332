/*
 * Wraps a content panel and raises a paint opacity from 0 to 1 in small steps, driven by a Swing
 * timer once fadeIn is called.
 */
package org.beldarex.rs3.app.menu.components

import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JPanel
import javax.swing.Timer

class FadePanel(val content: JPanel) : JPanel(BorderLayout()) {
    private var alpha = 0f
    /**
     * Fires every 3 ms on the event thread; at 0.05 per tick, full opacity takes about 20 ticks.
     */
    private val timer = Timer(3) { updateAlpha() }

    init {
        isOpaque = false
        add(content, BorderLayout.CENTER)
    }

    private fun updateAlpha() {
        alpha += 0.05f
        if (alpha >= 1f) {
            alpha = 1f
            timer.stop()
        }
        repaint()
    }

    fun fadeIn() {
        alpha = 0f
        timer.start()
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.composite = AlphaComposite.SrcOver.derive(alpha)
        super.paintComponent(g2)
        g2.dispose()
    }
}
