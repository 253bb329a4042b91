/*
 * Extracts zip archives into a directory, reports whether a file has a readable first zip entry,
 * and gathers a directory tree into a stack. unzip reads entries in order through one shared
 * buffer. For each entry it checks that the resolved path stays inside the target and creates the
 * needed folders. It then streams the bytes of file entries, while directory entries only create
 * folders.
 */
package com.pelbevel.retailedge.extension

import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Stack
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

private const val BUFFER_SIZE = 8192
/**
 * Reads only the first entry header and closes the stream; returns false when no entry is found.
 */
val File.isZipped: Boolean get() {
    val zipInputStream = ZipInputStream(FileInputStream(this))
    val zipEntry = zipInputStream.use { it.getNextEntry() }
    return zipEntry != null
}

fun File.unzip(targetDirectory: File) {
    FirebaseCrashlytics.getInstance().log("I/FileExtension: { targetDirectory: $targetDirectory }")
    ZipInputStream(BufferedInputStream(FileInputStream(this))).use { zipStream ->
        val buffer = ByteArray(BUFFER_SIZE)
        var zipEntry: ZipEntry?
        while (zipStream.nextEntry.also { zipEntry = it } != null) {
            val file = File(targetDirectory, zipEntry!!.name)
            // Canonical paths resolve "..", so with target /data/out an entry "../x" becomes
            // /data/x and throws; the appended separator stops /data/outer from passing.
            val canonicalFilePath = file.canonicalPath
            val canonicalDirPath = targetDirectory.canonicalPath

            // Defend against directory traversal attacks on zips
            if (!canonicalFilePath.equals(canonicalDirPath, ignoreCase = true) &&
                !canonicalFilePath.startsWith(canonicalDirPath + File.separator, ignoreCase = true)) {
                throw SecurityException("Directory traversal")
            }

            val directory: File? = if (zipEntry!!.isDirectory) file else file.parentFile
            if (directory == null) {
                throw FileNotFoundException("Directory does not exist: ${file.absolutePath}")
            }

            // mkdirs also creates missing parents; failure is logged with the entry name and stops
            // extraction.
            if (!directory.isDirectory && !directory.mkdirs()) {
                FirebaseCrashlytics.getInstance().log("E/FileExtension: { entryName: ${zipEntry!!.name}, file: ${file.absolutePath} }")
                throw FileNotFoundException("Failed to ensure directory: ${directory.absolutePath}")

            }

            if (zipEntry!!.isDirectory) continue

            FileOutputStream(file).use { fileOutputStream ->
                var bytesRead: Int
                // read returns -1 at the end of the current entry, so only that entry's bytes are
                // copied.
                while (zipStream.read(buffer).also { bytesRead = it } != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead)
                }
            }
        }
    }
}

/**
 * Each child is pushed before its descendants, so popping yields a directory's contents before the
 * directory itself; a non-directory gives an empty stack.
 */
fun File.listFilesRecursive(): Stack<File> {
    val filesStack = Stack<File>()
    this.listFiles()?.forEach {
        filesStack.push(it)
        filesStack.addAll(it.listFilesRecursive())
    }
    return filesStack
}
