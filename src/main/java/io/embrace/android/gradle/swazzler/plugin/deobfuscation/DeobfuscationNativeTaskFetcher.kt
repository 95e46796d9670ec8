package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Tries to find a native deobfuscation task for a given variant (obfuscation provided by proguard, R8 or dexguard)
 */
internal class DeobfuscationNativeTaskFetcher(
    val project: Project,
    val logger: Logger<DeobfuscationArtifactUploadTaskRegistration>
) {

    fun fetchNativeTask(variant: ApplicationVariant): TaskProvider<Task>? {
        val variantCapitalized = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$variantCapitalized")

        val targetNativeTasks = listOf(
            "dexguardApk$variantCapitalized",
            "dexguardAab$variantCapitalized",
            "transformClassesAndResourcesWithProguardFor$variantCapitalized",
            "minify${variantCapitalized}WithProguard",
            "transformClassesAndResourcesWithR8For$variantCapitalized",
            "minify${variantCapitalized}WithR8"
        )

        // Order matters: if a DexGuard task and an R8 task both exist, the DexGuard name listed
        // earlier is returned; for a variant named release the first probe is dexguardApkRelease.
        val nativeTask = targetNativeTasks
            .firstOrNull { project.tryGetTaskProvider(it).isTaskRegistered() }
        if (nativeTask == null) {
            project.logger.info("No native obfuscation task was found")
            return null
        }
        project.logger.info("$nativeTask was found")
        // The provider is fetched again by name rather than kept from the search.
        return project.tryGetTaskProvider(nativeTask)
    }
}
