/*
 * Builds and uploads the React Native source map payload. onRun reads the two optional input files
 * and writes their full text as a two-key JSON object to the declared output file. It then uploads
 * that file to the source map endpoint with the app id, API token and buildId, and logs the
 * outcome. A failed upload never fails the task.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile

/**
 * Joins a React Native JS bundle and its source map into one JSON file and uploads it. When the
 * bundle or the source map is missing nothing is generated or uploaded.
 */
open class EmbraceRnSourcemapGeneratorTask : GradleUploadTask() {
    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTask::class.java)

    @get:InputFile
    @get:Optional
    val bundleFileProperty: RegularFileProperty = objects.fileProperty()

    @get:InputFile
    @get:Optional
    val sourceMapInputFileProperty: RegularFileProperty = objects.fileProperty()

    @get:OutputFile
    val sourceMapJsonFileProperty: RegularFileProperty = objects.fileProperty()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    override fun onRun() {
        val bundleFile = bundleFileProperty.asFile.orNull
        val sourceMapFile = sourceMapInputFileProperty.asFile.orNull
        // Both files are needed: if either provider has no value, the task neither writes the JSON
        // nor uploads.
        if (bundleFile == null || sourceMapFile == null) {
            logger.info("React Native bundle=$bundleFile or source map=$sourceMapFile not found. Skipping.")
            return
        }
        val jsonFile = sourceMapJsonFileProperty.asFile.get()
        // writeText fails when the parent folder is missing, so the folder is created first.
        // mkdirs does nothing if it already exists.
        jsonFile.parentFile.mkdirs()
        // For example, a bundle with text B and a source map with text S give
        // {"bundle":"B","sourcemap":"S"}. Both files are read fully into memory, and Gson escapes
        // their contents as JSON strings.
        jsonFile.writeText(
            dependencyInjectionProvider.get().getGson().toJson(
                mapOf(KEY_BUNDLE to bundleFile.readText(), KEY_SOURCE_MAP to sourceMapFile.readText())
            )
        )
        logger.info("React Native bundle and source map written to ${jsonFile.path}")

        // The JSON file is uploaded under its own file name, tagged with the build id.
        val result = dependencyInjectionProvider.get().getNetworkService().uploadFile(
            UploadFileParams(
                EmbraceEndpoint.SOURCE_MAP,
                appId.get(),
                apiToken.get(),
                jsonFile,
                jsonFile.name,
                buildId.get()
            )
        )
        // As with the other uploads, a failed upload only warns and the build continues.
        when (result) {
            is HttpCallResult.Success -> logger.info("Source map uploaded. build_id=${buildId.get()}")
            is HttpCallResult.Failure ->
                logger.warn("Failed to upload source map. Status=${result.code} Error=${result.errorMessage}")
            is HttpCallResult.Error -> {
                // Only this branch, where the call threw instead of returning a status, also
                // reports the exception to Sentry and the build reporter.
                logger.warn("Failed to upload source map. Exception=${result.exception}")
                sentryLogger.get().sendException(result.exception)
                buildReporter.get().onException(result.exception)
            }
        }
    }

    /**
     * These two keys name the fields of the JSON object written by onRun.
     */
    companion object {
        const val KEY_BUNDLE = "bundle"
        const val KEY_SOURCE_MAP = "sourcemap"
    }
}
