package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper.fileProvider
import io.embrace.android.gradle.swazzler.util.checkNotNull
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Sets up the tasks required to upload the mapping.txt file and any other
 * relevant metadata for processing crash reports.
 *
 * The upload runs as a finalizer of the variant's native obfuscation task.
 *
 * @param project The Gradle [Project] in which to register the tasks
 * @param logger A [Logger] that is injectable in order to unit test; by default,
 *   a logger for this class
 */
internal class DeobfuscationArtifactUploadTaskRegistration(
    private val project: Project,
    private val logger: Logger<DeobfuscationArtifactUploadTaskRegistration> =
        Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java),
    private val deobfuscationNativeTaskFetcher: DeobfuscationNativeTaskFetcher = DeobfuscationNativeTaskFetcher(
        project = project,
        logger = logger
    )
) : Action<ApplicationVariant> {

    /**
     * Requires EmbraceExtensionInternal to be registered on the project before this class is
     * constructed.
     */
    private val embraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    companion object {
        const val COMPRESS_TASK_NAME = "deobfuscationMappingCompressionTask"
        const val UPLOAD_TASK_NAME = "deobfuscationMappingUploadTask"
    }

    override fun execute(variant: ApplicationVariant) {
        // Deferred to afterEvaluate so the native task lookup happens after the build script has
        // configured the project.
        project.afterEvaluate {
            logger.info("Starting to register DeobfuscationArtifactUploadTask")
            val nativeObfuscationTask = deobfuscationNativeTaskFetcher.fetchNativeTask(variant)
            if (nativeObfuscationTask != null) {
                configureDeobfuscationTasks(nativeObfuscationTask, variant)
                logger.debug("Successfully registered DeobfuscationArtifactUploadTask")
            } else {
                logger.debug(
                    "Missing dependent obfuscation task(s). Skipping registration of Gradle task: " +
                        "{name=$COMPRESS_TASK_NAME, variant=${variant.name}}."
                )
            }
        }
    }

    private fun configureDeobfuscationTasks(
        nativeObfuscationTask: TaskProvider<Task>,
        variant: ApplicationVariant
    ) {
        logger.debug("About to configure Deobfuscation Artifact upload task")

        val fileCompressionTaskRegistration = registerTask(
            project = project,
            taskName = COMPRESS_TASK_NAME,
            taskType = FileCompressionTask::class.java,
            variant = variant,
            sentryVariantData = embraceExtensionInternal
                .variants.getByName(variant.name)
                .sentryVariantData,
            configureAction = { task ->
                val variantInfo = embraceExtensionInternal
                    .variants.getByName(variant.name)

                task.originalFile.fileProvider(
                    project.layout,
                    // there is a variant of the dir where the file will be placed in that depends
                    // on the minify task that outputs this file. We configure it as an input
                    // file (make it dependent to a task)
                    nativeObfuscationTask.flatMap { obfuscationTask ->
                        obfuscationTask.outputs.files.asFileTree
                            .filter { it.name == FILE_NAME_MAPPING_TXT }
                            .elements
                            .map { it.first().asFile }
                    }
                )
                // but we configure what will be the final dir that has the current variant name
                // we are setting up the work for and not the dependent tasks' file name
                task.compressedFile.convention(
                    project.layout.buildDirectory.file(
                        "outputs/embrace/mapping/compressed/${variantInfo.name}/$FILE_NAME_MAPPING_TXT"
                    )
                )
            }
        )
        logger.info(
            "Successfully registered Gradle task: {name=${fileCompressionTaskRegistration.name}, variant=${variant.name}}."
        )

        // The upload file is read from the compression task's compressedFile, so both tasks agree
        // on the path even when the convention is overridden.
        val fileUploadTaskRegistration =
            registerTask(
                project = project,
                taskName = UPLOAD_TASK_NAME,
                taskType = CompressedFileUploadTask::class.java,
                variant = variant,
                sentryVariantData = embraceExtensionInternal
                    .variants.getByName(variant.name)
                    .sentryVariantData,
                configureAction = { task ->
                    val variantInfo = embraceExtensionInternal
                        .variants.getByName(variant.name)
                    task.apiToken.set(embraceExtensionInternal.apiToken)
                    variantInfo.run {
                        // appId and buildId come from the per-variant settings, while apiToken is
                        // shared by all variants.
                        task.appId.set(appId)
                        task.buildId.set(buildId)
                    }
                    task.filename.set(FILE_NAME_MAPPING_TXT)
                    task.uploadFile.fileProvider(
                        project.layout,
                        fileCompressionTaskRegistration.map { it.compressedFile.asFile.get() }
                    )
                })

        nativeObfuscationTask.configure { task ->
            logger.debug("Starting to configure task=${task.name}")
            task.finalizedBy(fileUploadTaskRegistration)
            logger.debug("Task=${task.name} now is finalizedBy ${fileUploadTaskRegistration.name}")
        }
        logger.info(
            "Successfully registered Gradle task: {name=${fileUploadTaskRegistration.name}, variant=${variant.name}}."
        )
    }
}

/**
 * Used both to pick the file from the task outputs and as the filename sent with the upload.
 */
const val FILE_NAME_MAPPING_TXT = "mapping.txt"
