/*
 * Draws one image scaled by zoom at a pixel offset, letting the user pan by dragging and zoom with
 * the wheel. Assigning image or zoom recenters the image, so a wheel zoom discards any panning
 * done so far.
 */
package org.beldarex.rs3.app.menu.components

import java.awt.Graphics
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.image.BufferedImage
import javax.swing.JPanel

class ImagePanel : JPanel() {
    var image: BufferedImage? = null
        set(value) {
            field = value
            centerImage()
            repaint()
        }

    var zoom = 1.0
        set(value) {
            field = value
            centerImage()
            repaint()
        }

    var offsetX = 0
    var offsetY = 0
    private var dragStart: Point? = null

    init {
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { dragStart = e.point }
            override fun mouseReleased(e: MouseEvent) { dragStart = null }
        })
        addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                dragStart?.let {
                    // Offsets move by the distance since the previous drag event, because
                    // dragStart is reset to each new point.
                    offsetX += e.x - it.x
                    offsetY += e.y - it.y
                    dragStart = e.point
                    repaint()
                }
            }
        })
        addMouseWheelListener {
            // A wheel rotation below zero zooms in by 10%, and zoom is clamped to 0.1–5.0; for
            // example, 4.8 × 1.1 = 5.28 becomes 5.0.
            zoom = if (it.wheelRotation < 0) (zoom * 1.1).coerceAtMost(5.0)
            else (zoom / 1.1).coerceAtLeast(0.1)
            repaint()
        }
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        image?.let {
            val w = (it.width * zoom).toInt()
            val h = (it.height * zoom).toInt()
            g.drawImage(it, offsetX, offsetY, w, h, this)
        }
    }

    fun centerImage() {
        image?.let {
            // Example: a panel 400 wide and an image 200 wide at zoom 1.5 give (400 − 300) / 2 =
            // 50.
            offsetX = (width - it.width * zoom).toInt() / 2
            offsetY = (height - it.height * zoom).toInt() / 2
        }
        repaint()
    }
}
