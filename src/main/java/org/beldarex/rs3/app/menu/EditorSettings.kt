/*
 * Holds four editor options and persists them as key/value pairs in a properties file.
 * Constructing an instance writes the file from the current field values when it is missing. load
 * then overwrites the fields from the file, and save writes them back. Failures in either
 * direction are only printed, so callers never see an I/O exception.
 */
package org.beldarex.rs3.app.menu

import java.io.File
import java.util.Properties

data class EditorSettings(
    var cacheLocation: String = "",
    var originalTheme: Boolean = true,
    var enableLogging: Boolean = false,
    var resizable: Boolean = false,
) {
    private val file = File("settings.properties")

    init {
        println("Settings file: ${file.absolutePath}")
        if (!file.exists()) {
            println("Settings file not found, creating default...")
            save()
        }
    }

    fun save() {
        try {
            // For this bare relative name parentFile is null, so no directories are made and the
            // file lands in the process working directory.
            file.parentFile?.mkdirs()
            val props = Properties()
            props.setProperty("cacheLocation", cacheLocation)
            props.setProperty("originalTheme", originalTheme.toString())
            props.setProperty("enableLogging", enableLogging.toString())
            props.setProperty("resizable", resizable.toString())

            file.outputStream().use {
                props.store(it, "Editor settings v2.0.5.")
            }
            println("Settings saved.")
        } catch (ex: Exception) {
            System.err.println("Failed to save settings: ${ex.message}")
        }
    }

    fun load() {
        if (!file.exists()) {
            println("Settings file not found during load, using defaults.")
            return
        }

        try {
            val props = Properties()
            file.inputStream().use { props.load(it) }

            cacheLocation = props.getProperty("cacheLocation", cacheLocation)
            // A missing key keeps the field's current value. toBoolean yields true only for "true"
            // in any letter case, so a malformed entry becomes false.
            originalTheme = props.getProperty("originalTheme", originalTheme.toString()).toBoolean()
            enableLogging = props.getProperty("enableLogging", enableLogging.toString()).toBoolean()
            resizable = props.getProperty("resizable", resizable.toString()).toBoolean()
            println("Settings loaded: $this")
        } catch (ex: Exception) {
            System.err.println("Failed to load settings: ${ex.message}")
        }
    }
}
