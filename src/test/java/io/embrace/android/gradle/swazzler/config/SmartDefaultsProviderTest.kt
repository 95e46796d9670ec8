package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.plugin.EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER
import io.embrace.android.gradle.swazzler.setGradleProperties
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class SmartDefaultsProviderTest {

    @Test
    fun `ndk is on by default only for projects with native symbols`() {
        assertEquals(
            listOf(true, true, false),
            listOf(ProjectType.UNITY, ProjectType.NATIVE, ProjectType.OTHER)
                .map { SmartDefaultsProvider.getNdkEnabledSmartDefault(it) }
        )
    }

    @Test
    fun `the external dependency manager turns dependency injection off`() {
        val plain = ProjectBuilder.builder().build()
        val withEdm = ProjectBuilder.builder().build()
        setGradleProperties(withEdm, mapOf(EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER to "true"))

        assertEquals(false, SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(plain))
        assertEquals(true, SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(withEdm))
    }

    @Test
    fun `extracted file names are encoded on case-insensitive systems`() {
        val osName = System.getProperty("os.name")
        try {
            val defaults = listOf("Mac OS X", "Windows 10", "Linux").map {
                System.setProperty("os.name", it)
                SmartDefaultsProvider.getEncodeExtractedFileNamesSmartDefault()
            }
            assertEquals(listOf(true, true, false), defaults)
        } finally {
            System.setProperty("os.name", osName)
        }
    }
}
