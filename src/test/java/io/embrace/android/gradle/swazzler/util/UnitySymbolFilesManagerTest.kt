/*
 * Builds a Unity symbols zip in the temp root and asks UnitySymbolFilesManager for the release
 * variant's symbols folder. With a UnityConfig naming the archive, the manager returns
 * build/intermediates/embrace/unity/release under the launcher folder, with the zip's entries
 * extracted there; with no config it returns null.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UnitySymbolFilesManagerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun configuredArchiveIsExtractedPerVariantElseNothingIsFound() {
        val objects = ProjectBuilder.builder().build().objects
        val app = tmp.newFolder("launcher")
        // A SentryLogger whose every method returns null.
        val sentryLogger = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SentryLogger::class.java)) { _, _, _ -> null }
        val manager = UnitySymbolFilesManager.of(sentryLogger as SentryLogger)
        // The temp root holding the zip goes first and the launcher folder second; the result is
        // expected under the launcher folder.
        fun symbolsDir(unityConfig: UnityConfig?) = manager.getSymbolsDir(
            objects.directoryProperty().fileValue(tmp.root).get(), objects.directoryProperty().fileValue(app).get(),
            AndroidCompactedVariantData("release", "", "release"), unityConfig
        )?.asFile
        // One entry, arm64-v8a/libil2cpp.so containing "elf", so the extracted file can be read
        // back under the same relative path.
        ZipOutputStream(File(tmp.root, "game.symbols.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("arm64-v8a/libil2cpp.so"))
            it.write("elf".toByteArray())
        }

        val found = symbolsDir(UnityConfig.newBuilder().withSymbolsArchiveName("game.symbols.zip").build())

        assertEquals(File(app, "build/intermediates/embrace/unity/release"), found)
        assertEquals("elf", File(found, "arm64-v8a/libil2cpp.so").readText())
        assertNull(symbolsDir(null))
    }
}
