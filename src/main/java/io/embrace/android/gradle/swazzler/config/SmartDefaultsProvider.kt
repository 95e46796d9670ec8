package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.util.Locale
import org.gradle.api.Project

/**
 * Defaults the plugin picks for settings the user left unset, from what it can tell about the
 * project and the machine.
 */
object SmartDefaultsProvider {

    /**
     * A Unity project whose dependencies are handled by the External Dependency Manager gets no
     * dependencies injected by the plugin.
     */
    fun getDisabledDependencyInjectionSmartDefault(project: Project): Boolean =
        project.isUnityExternalDependencyManagerEnabled

    /**
     * Unity and native projects carry native symbols, so their NDK upload is on by default.
     */
    fun getNdkEnabledSmartDefault(projectType: ProjectType): Boolean =
        projectType == ProjectType.UNITY || projectType == ProjectType.NATIVE

    /**
     * On case-insensitive file systems (Windows, macOS) extracted classes whose names differ only
     * in case would overwrite each other, so their file names are encoded there.
     */
    fun getEncodeExtractedFileNamesSmartDefault(): Boolean {
        // orEmpty turns a missing os.name into false. The root locale stops lowercase from mapping
        // letters differently, as under a Turkish locale.
        val osName = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
        // This is a substring match: "Windows 11" and "Mac OS X" give true, and "Linux" gives
        // false.
        return osName.contains("win") || osName.contains("mac")
    }
}
