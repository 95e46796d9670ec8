/*
 * Applies the Android application plugin and checks ProjectTypeVerifier's precedence: OTHER with
 * no native build and no Unity symbols folder, NATIVE once a CMake path is set, and UNITY once a
 * Unity symbols folder is passed even with CMake still set.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectTypeVerifierTest {

    @Test
    fun unitySymbolsThenNativeBuildThenOther() {
        val project = ProjectBuilder.builder().build()
        project.pluginManager.apply("com.android.application")
        val android = project.extensions.getByType(AppExtension::class.java)
        val swazzler = project.extensions.create("swazzler", SwazzlerExtension::class.java, project)

        // A null symbols folder means no Unity input.
        assertEquals(ProjectType.OTHER, ProjectTypeVerifier.getProjectType(null, android, swazzler))
        android.externalNativeBuild.cmake.path("CMakeLists.txt")
        assertEquals(ProjectType.NATIVE, ProjectTypeVerifier.getProjectType(null, android, swazzler))
        val unitySymbols = project.layout.projectDirectory.dir("unityLibrary/symbols")
        // The folder does not exist on disk; passing it is enough to be detected as Unity.
        assertEquals(ProjectType.UNITY, ProjectTypeVerifier.getProjectType(unitySymbols, android, swazzler))
    }
}
