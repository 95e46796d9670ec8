package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.file.Directory

internal object ProjectTypeVerifier {
    private val logger = Logger.newLogger(ProjectTypeVerifier::class.java)

    /**
     * Unity symbols win over everything else. A custom symbols directory or an externalNativeBuild
     * (CMake or ndk-build) path makes the project NATIVE; anything else is OTHER.
     */
    fun getProjectType(
        unitySymbolsDir: Directory?,
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension
    ): ProjectType {
        // The first true branch wins, so a project with Unity symbols and CMake is still UNITY.
        val projectType = when {
            unitySymbolsDir != null -> ProjectType.UNITY
            // An empty string counts as unset, the same as an absent value.
            !swazzlerExtension.customSymbolsDirectory.orNull.isNullOrEmpty() -> ProjectType.NATIVE
            androidExtension.externalNativeBuild.cmake.path != null -> ProjectType.NATIVE
            androidExtension.externalNativeBuild.ndkBuild.path != null -> ProjectType.NATIVE
            else -> ProjectType.OTHER
        }
        logger.debug("Detected project type=$projectType")
        return projectType
    }
}
