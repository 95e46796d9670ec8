/*
 * Gathers a variant's native symbol files as a lazy Gradle file collection that stays empty unless
 * the project type is NATIVE. If a custom symbols directory is set, the files directly inside it
 * are used. Otherwise each external native build task of the variant is passed to the obj folder
 * helper, which gives that task's architecture files. Results are kept as providers, so directory
 * listing and task output lookup wait until the collection is read.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskProvider

/**
 * Handles logic about symbol files
 */
class NativeArchitectureFilesManager(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val objFolderCompatibilityHelper: ObjFolderCompatibilityHelper
) {

    private val embraceExtensionInternal = project.extensions.getByType(
        EmbraceExtensionInternal::class.java
    )

    /**
     * Gets the architecture paths for Native builds
     *
     * @param variant the variant
     * @return the paths for the architectures
     */
    fun getNativeArchitectureFiles(
        variant: ApplicationVariant
    ): FileCollection {
        // The collection is built from a mapped provider, so the project type is read when the
        // files are resolved, not when this method runs.
        return project.rootProject.objects.fileCollection().from(
            embraceExtensionInternal.projectType.map { type ->
                if (type == ProjectType.NATIVE) {
                    getArchitecturePaths(variant, project.providers)
                } else {
                    emptyList()
                }
            }
        )
    }

    fun isCustomSymbolsDirectorySet(): Boolean = swazzlerExtension.customSymbolsDirectory.get()?.isNotEmpty() ?: false

    /**
     * Gets the Native files for the folder to use for upload
     *
     * @param variant the variant
     * @return the architecture paths
     */
    private fun getArchitecturePaths(
        variant: ApplicationVariant,
        providerFactory: ProviderFactory
    ): List<Provider<Array<File>>> {
        // A null or empty custom path falls through to the obj folders: for "" the takeIf gives
        // null and the run branch is taken.
        return swazzlerExtension.customSymbolsDirectory.get()
            .takeIf { it.isNullOrEmpty().not() }
            ?.let {
                // user specified custom directory
                getArchitectureFilesFromCustomDirectory(providerFactory, it)
            }
            ?: run {
                getArchitectureFilesFromObjFolder(variant)
            }
    }

    private fun getArchitectureFilesFromCustomDirectory(
        providerFactory: ProviderFactory,
        customSymbolsDirectory: String
    ): MutableList<Provider<Array<File>>> {
        val archFilesForNative = mutableListOf<Provider<Array<File>>>()
        // A relative path resolves against the root project, so "symbols" becomes the symbols
        // folder under the root project directory.
        val customSymbolsDirectoryFile = project.rootProject.file(customSymbolsDirectory)
        // Existence is checked right away: a missing directory yields an empty list rather than an
        // error, but the listing itself waits inside the provider.
        if (customSymbolsDirectoryFile.exists()) {
            providerFactory.provider {
                // listFiles returns null when the path is not a directory, and that case becomes
                // an empty array.
                customSymbolsDirectoryFile.listFiles() ?: emptyArray()
            }.let {
                archFilesForNative.add(it)
            }
        }
        return archFilesForNative
    }

    private fun getArchitectureFilesFromObjFolder(variant: ApplicationVariant)
        : MutableList<Provider<Array<File>>> {
        // return obj directory
        val externalProviders = getExternalProviders(variant)
        val archFilesForNative = mutableListOf<Provider<Array<File>>>()
        // Each task gives one provider, and flatMap resolves that task before asking the helper
        // for its files.
        externalProviders.mapTo(archFilesForNative) { task ->
            task.flatMap { externalNativeBuildTask ->
                objFolderCompatibilityHelper.getArchitectureFiles(externalNativeBuildTask)
            }
        }
        return archFilesForNative
    }

    /**
     * Calling orNull realizes each task provider, and any provider whose task resolves to null is
     * dropped.
     */
    private fun getExternalProviders(
        variant: ApplicationVariant
    ): List<TaskProvider<ExternalNativeBuildTask>> = variant.externalNativeBuildProviders
            .filter { it.orNull != null }

}
