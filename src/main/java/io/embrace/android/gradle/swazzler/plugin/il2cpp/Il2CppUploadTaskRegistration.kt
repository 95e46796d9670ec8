/*
 * For each Android application variant, registers a compression task and an upload task for each
 * IL2CPP mapping file of a Unity export. The uploads are hooked onto the variant's NDK upload task
 * as finalizers. Registration stops when the project flag is off or when the fetcher finds no NDK
 * upload task. Task inputs come from the variant's entry in the internal extension and from its
 * project-wide properties. Because the upload reads its file through the compression task's
 * output, Gradle runs the two tasks in that order.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.isIl2CppMappingFilesUploadEnabled
import io.embrace.android.gradle.swazzler.plugin.registerTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Folder of a Unity export (relative to the export root) where IL2CPP writes its mapping files.
 */
const val IL2CPP_MAPPING_FILES_DIR = "unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols"

/**
 * The IL2CPP mapping files that are compressed and uploaded.
 */
val IL2CPP_MAPPING_FILES = listOf("LineNumberMappings.json", "MethodMap.tsv")

/**
 * Sets up the tasks that compress and upload the IL2CPP mapping files of a Unity export, when
 * `embrace.uploadIl2CppMappingFiles` is true.
 *
 * The uploads run as finalizers of the variant's NDK upload task.
 */
class Il2CppUploadTaskRegistration(
    private val project: Project,
    private val embraceExtensionInternal: EmbraceExtensionInternal,
    private val logger: Logger<Il2CppUploadTaskRegistration> =
        Logger.newLogger(Il2CppUploadTaskRegistration::class.java),
    private val il2CppTaskFetcher: Il2CppTaskFetcher = Il2CppTaskFetcher(project, logger)
) : Action<ApplicationVariant> {

    companion object {
        /**
         * These are format strings filled with the file name before its first dot, so
         * LineNumberMappings.json gives il2cppLineNumberMappingsCompressionTask and
         * il2cppLineNumberMappingsUploadTask.
         */
        const val COMPRESS_TASK_NAME = "il2cpp%sCompressionTask"
        const val UPLOAD_TASK_NAME = "il2cpp%sUploadTask"
    }

    override fun execute(variant: ApplicationVariant) {
        if (!project.isIl2CppMappingFilesUploadEnabled) {
            logger.debug("IL2CPP mapping files upload is disabled for variant=${variant.name}.")
            return
        }
        logger.info("Starting to register IL2CPP mapping upload tasks")
        // A null result means the variant has no NDK upload task, and then no IL2CPP tasks are
        // registered.
        val ndkUploadTask = il2CppTaskFetcher.fetchTask(variant)
        if (ndkUploadTask != null) {
            // Two task pairs are registered, one per mapping file, and each pair finalizes the
            // same NDK upload task.
            IL2CPP_MAPPING_FILES.forEach { fileName -> configureIl2CppTasks(ndkUploadTask, variant, fileName) }
            logger.debug("Successfully registered IL2CPP mapping upload tasks")
        } else {
            logger.debug(
                "Missing NDK upload task. Skipping registration of IL2CPP mapping upload tasks for " +
                    "variant=${variant.name}."
            )
        }
    }

    private fun configureIl2CppTasks(
        ndkUploadTask: TaskProvider<Task>,
        variant: ApplicationVariant,
        fileName: String
    ) {
        // getByName throws when the variant has no entry in the internal extension, so that entry
        // must exist before this runs.
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        // Keeps the text before the first dot, e.g. MethodMap from MethodMap.tsv, which gives each
        // file its own task names.
        val taskSuffix = fileName.substringBefore('.')
        // The files are read from the Unity export root, the parent of the application project.
        val unityProjectDirectory = (project.parent ?: project).layout.projectDirectory

        val fileCompressionTask = project.registerTask(
            COMPRESS_TASK_NAME.format(taskSuffix),
            FileCompressionTask::class.java,
            variant,
            variantExtension.sentryVariantData
        ) { task ->
            task.originalFile.set(unityProjectDirectory.file("$IL2CPP_MAPPING_FILES_DIR/$fileName"))
            // The output path includes both the variant and the file name, so variants and files
            // never write to the same compressed file.
            task.compressedFile.set(
                project.layout.buildDirectory.file("outputs/embrace/il2cpp/compressed/${variant.name}/$fileName")
            )
        }

        val fileUploadTask = project.registerTask(
            UPLOAD_TASK_NAME.format(taskSuffix),
            CompressedFileUploadTask::class.java,
            variant,
            variantExtension.sentryVariantData
        ) { task ->
            task.apiToken.set(embraceExtensionInternal.apiToken)
            task.appId.set(variantExtension.appId)
            task.buildId.set(variantExtension.buildId)
            task.filename.set(fileName)
            // Every IL2CPP upload goes to the same endpoint; the filename field tells them apart.
            task.endpoint.set(EmbraceEndpoint.IL2CPP)
            // Mapped from the compression task's output, so the compression runs first.
            task.uploadFile.set(fileCompressionTask.flatMap { it.compressedFile })
        }

        // finalizedBy makes the upload run after the NDK upload task whenever that task runs, even
        // if it fails. configure takes effect lazily, when the NDK task is realized.
        ndkUploadTask.configure { task ->
            task.finalizedBy(fileUploadTask)
            logger.debug("Task=${task.name} now is finalizedBy ${fileUploadTask.name}")
        }
        logger.info(
            "Successfully registered Gradle tasks: {${fileCompressionTask.name}, ${fileUploadTask.name}}."
        )
    }
}
