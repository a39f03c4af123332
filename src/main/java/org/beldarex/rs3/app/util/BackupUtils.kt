/*
 * Zips a cache directory into a timestamped archive under data/backups, relative to the working
 * directory, and reports the result in a dialog. zipDirectory walks the tree recursively and
 * writes one entry per regular file.
 */
package org.beldarex.rs3.app.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.JOptionPane

object BackupUtils {
    fun backupCache(cachePath: String) {
        if (cachePath.isEmpty()) {
            JOptionPane.showMessageDialog(null, "No cache found!")
            return
        }

        val backupDir = File("data/backups/").also { if (!it.exists()) it.mkdirs() }
        // The timestamp has one-second resolution, so two backups within the same second use the
        // same file name.
        val zipFile = File(backupDir, "cache_backup_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.zip")
        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            zipDirectory(File(cachePath), zos, "")
        }
        JOptionPane.showMessageDialog(null, "Backup created: ${zipFile.name}")
    }

    private fun zipDirectory(dir: File, zos: ZipOutputStream, parent: String) {
        if (dir.isDirectory) {
            dir.listFiles()?.forEach { file ->
                val entryName = if (parent.isEmpty()) file.name else "$parent/${file.name}"
                zipDirectory(file, zos, entryName)
            }
        } else {
            FileInputStream(dir).use { fis ->
                zos.putNextEntry(ZipEntry(parent))
                fis.copyTo(zos)
                zos.closeEntry()
            }
        }
    }
}
