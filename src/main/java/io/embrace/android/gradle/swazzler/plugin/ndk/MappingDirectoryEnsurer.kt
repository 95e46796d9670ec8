/*
 * Gradle transformer that creates the given directory on disk, with any missing parents, and
 * passes the same Directory through unchanged.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

object MappingDirectoryEnsurer : Transformer<Directory, Directory> {
    override fun transform(mappingDirectory: Directory): Directory {
        val directory = mappingDirectory.asFile
        if (!directory.exists()) {
            directory.mkdirs()
        }

        return mappingDirectory
    }
}
