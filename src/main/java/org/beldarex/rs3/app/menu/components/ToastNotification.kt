/*
 * Shows a translucent rounded message bubble that slides up into the bottom-right corner of a
 * frame's layered pane while fading in, stays for a set time, then slides down while fading out
 * and removes itself. The companion's show builds the toast on the Swing event thread and calls
 * showToast, which places the panel below the visible area and runs a 30 ms timer until the toast
 * is fully opaque and in place. That timer then starts a one-shot hold timer, which calls fadeOut,
 * and fadeOut's own 30 ms timer runs until opacity reaches zero. The timers and the bubble's
 * painting share one opacityLevel value.
 */
package org.beldarex.rs3.app.menu.components

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.Timer

class ToastNotification private constructor(
    private val parent: javax.swing.JFrame,
    private val message: String,
    private val type: Int
) : JPanel() {

    /**
     * Kept in 0..1 by the timers. At 0.08 per tick, fade-in from 0.1 takes 12 ticks (0.98 after
     * 11, then clamped to 1), about 360 ms.
     */
    private var opacityLevel = 0.1f
    private val fadeInStep = 0.08f
    private val fadeOutStep = 0.05f
    /**
     * Milliseconds the toast stays fully shown before fadeOut starts.
     */
    private val displayTime = 6000

    private val bgColor   = Color(0, 0, 0, 200)
    private val borderColor = Color(255, 255, 255, 50)
    private val textColor = Color(220, 220, 220)
    init {
        layout   = BorderLayout()
        isOpaque = false

        val textArea = JTextArea(message).apply {
            foreground     = textColor
            background     = Color(0, 0, 0, 0)
            font           = Font("JetBrains Mono", Font.PLAIN, 13)
            isEditable     = false
            isOpaque       = false
            lineWrap       = true
            wrapStyleWord  = true
            margin         = Insets(0, 0, 0, 0)
        }

        val bubble = object : JPanel(BorderLayout()) {
            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // The composite scales both the fill and the border by opacityLevel, on top of
                // their own colour alpha.
                g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacityLevel)

                g2.color = bgColor
                // The rectangle is drawn one pixel short on each axis, so the 1 px border stays
                // inside the bounds.
                g2.fillRoundRect(0, 0, width - 1, height - 1, 8, 8)

                // Subtle Border
                g2.color = borderColor
                g2.stroke = BasicStroke(1f)
                g2.drawRoundRect(0, 0, width - 1, height - 1, 8, 8)
            }
        }.apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(10, 20, 10, 20)
            add(textArea, BorderLayout.CENTER)
        }

        add(bubble, BorderLayout.CENTER)
    }

    private fun showToast() {
        val lp = parent.layeredPane
        val w = 280
        // This comes from the estimating getPreferredSize override below, not from layout.
        val h = preferredSize.height
        val margin = 20

        val xPos     = lp.width - w - margin
        val finalY   = lp.height - h - margin
        // The toast starts a full height below the bottom edge. With a pane 800 high and h = 80,
        // startY = 880 and finalY = 700, so the slide takes 23 ticks at 8 px, longer than the
        // fade.
        val startY   = lp.height + h

        setBounds(xPos, startY, w, h)
        lp.add(this, JLayeredPane.POPUP_LAYER)
        lp.moveToFront(this)

        val fadeInTimer = Timer(30) { e ->
            opacityLevel += fadeInStep
            if (opacityLevel > 1f) opacityLevel = 1f

            val currentY = this.location.y
            val nextY = currentY - 8

            // Snaps to finalY instead of overshooting it on the last step.
            if (nextY > finalY) {
                this.setLocation(xPos, nextY)
            } else {
                this.setLocation(xPos, finalY)
            }

            repaint()

            // Both the fade and the slide must be finished before the hold timer is scheduled.
            if (opacityLevel >= 1f && this.location.y <= finalY) {
                (e.source as Timer).stop()
                Timer(displayTime) { fadeOut() }.apply { isRepeats = false }.start()
            }
        }
        fadeInTimer.start()
    }

    private fun fadeOut() {
        val lp     = parent.layeredPane
        val exitY  = lp.height + height
        // Only y changes during exit.
        val currentX = this.location.x

        val fadeOutTimer = Timer(30) { e ->
            opacityLevel -= fadeOutStep
            if (opacityLevel < 0f) opacityLevel = 0f

            val currentY = this.location.y
            val nextY = currentY + 6

            this.setLocation(currentX, if (nextY < exitY) nextY else exitY)

            repaint()
            // Removal depends only on opacity, so the toast may be removed before it reaches
            // exitY.
            if (opacityLevel <= 0f) {
                (e.source as Timer).stop()
                lp.remove(this)
                lp.repaint()
            }
        }
        fadeOutTimer.start()
    }

    override fun getPreferredSize(): Dimension {
        // This relies on the structure built in init: the bubble is child 0 and the text area is
        // the bubble's only child.
        val panel     = getComponent(0) as JPanel
        val textArea  = panel.getComponent(0) as JTextArea
        val fm        = textArea.getFontMetrics(textArea.font)
        // One line per newline-separated segment plus one per 40 characters. For a 100-character
        // message without newlines that is 1 + 2 = 3 lines, and the 30 px added below covers the
        // bubble's 10 px top and bottom padding plus some spare.
        val estimatedLines = message.split("\n").size + (message.length / 40)
        val h         = fm.height * estimatedLines + 30
        return Dimension(280, h)
    }

    companion object {
        fun show(type: Int = 0, message: String, parent: javax.swing.JFrame) {
            // Construction and layering run on the event thread, so show can be called from any
            // thread.
            SwingUtilities.invokeLater {
                val toast = ToastNotification(parent, message, type)
                toast.showToast()
            }
        }
    }
}
