/*
 * Lists the files ending in .so directly inside one directory, logging both the full listing and
 * the matches at debug level.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import java.io.File

class GetNativeSoFilesInDirectory {

    operator fun invoke(dir: File?): Array<File>? {
        val logger = Logger.newLogger(GetNativeSoFilesInDirectory::class.java)
        logger.debug("Files found inside obj directory: ${dir?.listFiles()?.joinToString() { it.path }}")
        // Returns null when dir is null or cannot be listed. Subdirectories are not searched.
        val soFiles = dir?.listFiles { _, name: String ->
            name.endsWith(".so")
        }
        logger.debug(".so files found: ${soFiles?.joinToString() { it.path } ?: "No .so files found"}")
        return soFiles
    }
}
