package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.sentry.SentryLevel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.file.Directory
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UnitySymbolFilesManagerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val sentryLogger = object : SentryLogger {
        override fun addStaticDataTags(buildStaticData: BuildStaticData) = Unit
        override fun setAppSentryTags(apiToken: String, appId: String, variant: String) = Unit
        override fun addBreadcrumb(message: String) = Unit
        override fun sendException(throwable: Throwable) = throw throwable
        override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) = Unit
        override fun close() = Unit
    }
    private val variant = AndroidCompactedVariantData("release", "", "release")
    private val root get() = tmp.root
    private val app by lazy { File(root, "launcher").apply { mkdirs() } }

    private fun dir(file: File): Directory =
        ProjectBuilder.builder().build().objects.directoryProperty().fileValue(file).get()

    private fun symbolsDir(unityConfig: UnityConfig?) =
        UnitySymbolFilesManager.of(sentryLogger).getSymbolsDir(dir(root), dir(app), variant, unityConfig)?.asFile

    @Test
    fun configuredArchiveIsExtractedPerVariant() {
        ZipOutputStream(File(root, "game.symbols.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("arm64-v8a/libil2cpp.so"))
            it.write("elf".toByteArray())
        }
        val found = symbolsDir(UnityConfig.newBuilder().withSymbolsArchiveName("game.symbols.zip").build())

        assertEquals(File(app, "build/intermediates/embrace/unity/release"), found)
        assertEquals("elf", File(found, "arm64-v8a/libil2cpp.so").readText())
    }

    @Test
    fun exportSymbolsFolderOrNothing() {
        assertNull(symbolsDir(null))
        val exportSymbols = File(root, "unityLibrary/symbols").apply { mkdirs() }
        assertEquals(exportSymbols, symbolsDir(UnityConfig.newBuilder().build()))
    }
}
