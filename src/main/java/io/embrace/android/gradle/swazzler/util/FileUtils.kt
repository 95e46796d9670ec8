package io.embrace.android.gradle.swazzler.util

import java.io.File
import java.io.IOException
import java.nio.file.Files

/**
 * File name helpers for the swazzle transform, including the encoded class file names used when
 * jars are extracted onto case-insensitive file systems.
 */
object FileUtils {

    private const val CLASS_FILE_EXTENSION = ".class"

    /**
     * '.' cannot appear in a JVM class's simple name, so no real class file ends with this.
     */
    private const val ENCODED_CLASS_FILE_EXTENSION = ".enc.class"
    /**
     * The escape doubles itself, so "__" and "_x" never mean the same thing and each encoded name
     * decodes one way.
     */
    private const val ESCAPE = '_'

    @JvmStatic
    fun isClassFile(fileName: String): Boolean = fileName.endsWith(CLASS_FILE_EXTENSION)

    @JvmStatic
    fun isEncodedClassFile(fileName: String): Boolean = fileName.endsWith(ENCODED_CLASS_FILE_EXTENSION)

    /**
     * Encodes the last path component of a class file so that names differing only in case stay
     * apart: '_' becomes "__" and an upper-case letter X becomes "_x". For example
     * "out/com/a/Foo.class" gives "out/com/a/_foo.enc.class". Other names are returned unchanged.
     */
    @JvmStatic
    fun encodeFileName(fileName: String): String {
        // The +1 skips the separator. With no separator, lastIndexOf gives -1, pos is 0 and the
        // whole string is the name.
        val pos = fileName.lastIndexOf(File.separatorChar) + 1
        val name = fileName.substring(pos)
        // Already encoded names are returned as they are, so encoding twice does not double every
        // escape.
        if (!isClassFile(name) || isEncodedClassFile(name)) {
            return fileName
        }
        // The directory part is kept unchanged; only the last component is encoded.
        val encoded = StringBuilder(fileName.substring(0, pos))
        for (c in name.removeSuffix(CLASS_FILE_EXTENSION)) {
            when (c) {
                ESCAPE -> encoded.append(ESCAPE).append(ESCAPE)
                in 'A'..'Z' -> encoded.append(ESCAPE).append(c.lowercaseChar())
                else -> encoded.append(c)
            }
        }
        return encoded.append(ENCODED_CLASS_FILE_EXTENSION).toString()
    }

    /**
     * Reverses [encodeFileName] on the last component of a path separated by [separator]. Names
     * that are not encoded are returned unchanged.
     */
    @JvmStatic
    fun decodeFileName(fileName: String, separator: Char): String {
        // The separator is a parameter because jar entry names always use '/', whatever the host
        // uses.
        val pos = fileName.lastIndexOf(separator) + 1
        val name = fileName.substring(pos)
        if (!isEncodedClassFile(name)) {
            return fileName
        }
        val decoded = StringBuilder(fileName.substring(0, pos))
        val encoded = name.removeSuffix(ENCODED_CLASS_FILE_EXTENSION)
        var i = 0
        while (i < encoded.length) {
            val c = encoded[i]
            // A lone '_' at the end has no partner and is copied as it is.
            if (c == ESCAPE && i + 1 < encoded.length) {
                val next = encoded[++i]
                // "__" gives '_' and "_x" gives 'X', so "_foo" decodes to "Foo".
                decoded.append(if (next == ESCAPE) ESCAPE else next.uppercaseChar())
            } else {
                decoded.append(c)
            }
            i++
        }
        return decoded.append(CLASS_FILE_EXTENSION).toString()
    }

    /**
     * Turns an input name such as "com.squareup.okhttp3:okhttp:4.9.0" into a name safe for one
     * folder: every character other than letters, digits, '.', '-' and '_' becomes '_'.
     */
    @JvmStatic
    fun normalizeFileName(fileName: String): String = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Deletes a directory with everything below it, children before their parent.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun removeDirectory(directory: File) {
        // A child path sorts after its parent, so reverse order deletes children first. A
        // non-empty directory could not be deleted.
        Files.walk(directory.toPath()).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) }
        }
    }
}
