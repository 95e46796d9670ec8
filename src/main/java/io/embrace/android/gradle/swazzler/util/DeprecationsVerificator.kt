/*
 * Fails the build when the legacy config file exists at src/main/swazzler-config.json under the
 * given directory, pointing users to the build script extension instead.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.gradle.api.file.Directory

internal object DeprecationsVerificator {
    fun verifySwazzlerJsonConfiguration(projectDirectory: Directory) {
        val oldConfigLocation = projectDirectory.dir("src/main/swazzler-config.json")
        // Only existence is checked; the file is never read.
        if (oldConfigLocation.asFile.exists()) {
            throw SwazzlerException(
                "Configuring Swazzler through swazzler-config.json is not " +
                        "supported anymore. Use swazzlerExtension in build.gradle instead. Please contact support for more details."
            )
        }
    }
}
