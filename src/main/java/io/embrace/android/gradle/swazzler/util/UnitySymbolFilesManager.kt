package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import org.gradle.api.file.Directory

/**
 * Folder of a Unity export (relative to the export root) that holds the symbols per architecture,
 * e.g. unityLibrary/symbols/arm64-v8a/libil2cpp.so.
 */
private const val UNITY_EXPORT_SYMBOLS_DIR = "unityLibrary/symbols"

/**
 * Where a symbols archive is extracted, relative to the application project directory; one folder
 * per variant.
 */
private const val EXTRACTED_SYMBOLS_DIR = "build/intermediates/embrace/unity"

/**
 * Finds the Unity symbols of a variant: the archive named by unity.symbols_archive_name in
 * embrace-config.json (extracted into the build folder), else the symbols folder of a Unity
 * export.
 */
class UnitySymbolFilesManager private constructor(private val sentryLogger: SentryLogger) {

    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    /**
     * Returns the folder holding one sub-folder per architecture, or null when this is not a
     * Unity project. The archive is looked for in the export root first, then in the application
     * project.
     */
    fun getSymbolsDir(
        projectRootDirectory: Directory,
        subProjectDirectory: Directory,
        variantInfo: AndroidCompactedVariantData,
        unityConfig: UnityConfig?
    ): Directory? {
        val archiveName = unityConfig?.symbolsArchiveName
        if (!archiveName.isNullOrEmpty()) {
            // The export root is checked first, so an archive there wins over one in the
            // application project.
            val archive = listOf(projectRootDirectory, subProjectDirectory)
                .map { it.file(archiveName).asFile }
                .firstOrNull { it.isFile }
            if (archive != null) {
                // One folder per variant keeps variants from overwriting each other's extracted
                // symbols.
                val target = subProjectDirectory.dir("$EXTRACTED_SYMBOLS_DIR/${variantInfo.name}")
                return try {
                    extract(archive, target.asFile)
                    logger.info("Unity symbols archive=$archive extracted for variant=${variantInfo.name}")
                    target
                } catch (e: IOException) {
                    logger.error("Failed to extract Unity symbols archive=$archive", e)
                    sentryLogger.sendException(e)
                    null
                }
            }
            // An archive that is named but not found only warns, then falls through to the export
            // folder.
            logger.warn("Unity symbols archive=$archiveName not found in $projectRootDirectory or $subProjectDirectory")
        }
        val exportSymbolsDir = projectRootDirectory.dir(UNITY_EXPORT_SYMBOLS_DIR)
        if (exportSymbolsDir.asFile.isDirectory) {
            logger.debug("Unity symbols folder found at $exportSymbolsDir")
            return exportSymbolsDir
        }
        logger.debug("No Unity symbols found for variant=${variantInfo.name}")
        return null
    }

    /**
     * Replaces the content of [target] with the archive's entries.
     */
    private fun extract(archive: File, target: File) {
        // Clearing first drops files from an earlier archive, so the folder holds only this
        // archive's entries.
        target.deleteRecursively()
        ZipFile(archive).use { zip ->
            zip.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                val out = File(target, entry.name)
                // Directory entries are skipped, so parent folders are made for each file instead.
                out.parentFile.mkdirs()
                zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    companion object {
        @JvmStatic
        fun of(sentryLogger: SentryLogger) = UnitySymbolFilesManager(sentryLogger)
    }
}
