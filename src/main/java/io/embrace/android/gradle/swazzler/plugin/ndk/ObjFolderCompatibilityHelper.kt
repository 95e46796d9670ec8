/*
 * Finds the per-architecture output folders of an ExternalNativeBuildTask as a lazy Provider,
 * choosing the lookup by AGP version. From 7.2.0 on it calls getSoFolder by reflection and lists
 * that folder. Below 7.2.0 it lists the task's objFolder.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.io.File
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

private const val GET_SO_FOLDER_METHOD_NAME = "getSoFolder"

class ObjFolderCompatibilityHelper(
    private val logger: Logger<ObjFolderCompatibilityHelper>,
    private val providerFactory: ProviderFactory
) {

    fun getArchitectureFiles(task: ExternalNativeBuildTask): Provider<Array<File>> {
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            return getArchitectureFilesUsingNewApi(task)
        } else {
            return providerFactory.provider {
                val objFolder = task.objFolder
                logger.debug("obj folder path: ${objFolder.path}")
                // listFiles returns null when the folder is missing or cannot be read, so an empty
                // array is returned instead.
                objFolder.listFiles() ?: emptyArray()
            }
        }
    }

    private fun getArchitectureFilesUsingNewApi(
        task: ExternalNativeBuildTask
    ): Provider<Array<File>> {
        logger.debug("Trying to get so folder for AGP >= 7.2.0")
        try {
            // getSoFolder is looked up by reflection, so this class holds no compile-time
            // reference to that method.
            val getSoFolderMethod = task.javaClass.getMethod(GET_SO_FOLDER_METHOD_NAME)
            val soFolderProperty = getSoFolderMethod.invoke(task) as DirectoryProperty
            return getArchitectureFolders(soFolderProperty)
        } catch (e: NoSuchMethodException) {
            logger.error("Get obj folder failed.", e)
            // A provider whose value is null has no value, so callers need orNull or isPresent
            // rather than get.
            return providerFactory.provider {
                null
            }
        }
    }

    private fun getArchitectureFolders(soFolderProperty: DirectoryProperty): Provider<Array<File>> =
        GradleCompatibilityHelper.map(soFolderProperty, providerFactory) { soFolder ->
            val soFolderFile = soFolder.asFile

            logger.debug("so folder path: ${soFolderFile.path}")
            // Prefers a child directory named "local" and lists its entries. If there is none, it
            // lists the so folder itself, and if that also returns null, an empty array. For
            // example, so/local/arm64-v8a yields [arm64-v8a].
            soFolderFile.listFiles { _, name ->
                name == "local"
            }?.getOrNull(0)?.listFiles() ?: soFolderFile.listFiles() ?: emptyArray()
        }
}
