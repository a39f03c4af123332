package org.beldarex.rs3.app

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame

/**
 * Keeps the open windows so a change of the resizable setting reaches all of them.
 */
object WindowManager {
    private val frames = mutableListOf<JFrame>()

    /**
     * The current setting is applied on registration. The frame is removed on windowClosed, which
     * fires on dispose and not when a window is only hidden.
     */
    fun register(frame: JFrame) {
        frame.isResizable = Main.settings.resizable
        frames.add(frame)
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                frames.remove(frame)
            }
        })
    }

    /**
     * Only frames still registered change.
     */
    fun updateResizable(value: Boolean) {
        frames.forEach { it.isResizable = value }
    }
}
