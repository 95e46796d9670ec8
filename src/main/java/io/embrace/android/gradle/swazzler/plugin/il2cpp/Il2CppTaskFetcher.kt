/*
 * Looks up the Gradle task named ndkUploadTask followed by the capitalized variant name for an
 * Android application variant, logging whether it was found and returning its provider or null.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class Il2CppTaskFetcher(val project: Project,
                        val logger: Logger<Il2CppUploadTaskRegistration>) {

    fun fetchTask(variant: ApplicationVariant): TaskProvider<Task>? {
        val variantCapitalized = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$variantCapitalized")

        // For a variant named "release" the name searched is ndkUploadTaskRelease.
        val nativeTask: TaskProvider<Task>? = project.tryGetTaskProvider("ndkUploadTask${variant.name.capitalize()}")

        if (nativeTask == null) {
            // Task does not exist
            project.logger.info("No IL2CPP native task was found")
            // A null result means no task of that name was found, so callers must handle its
            // absence.
            return null
        }

        project.logger.info("$nativeTask was found")
        return nativeTask
    }

}
