package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Registers a lazily configured task named after the variant. For example, name "upload" and
 * variant "release" give "uploadRelease".
 */
internal fun <T : GradleTask> Project.registerTask(
    name: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    configurationAction: Action<T>? = null
): TaskProvider<T> {
    val taskName = "$name${variant.name.capitalize()}"
    logger.info("Registering task=$taskName")

    // The checkpoints extension must already be registered, or checkNotNull throws
    // IllegalStateException.
    val testCheckpoints = checkNotNull(extensions.findByType(TestCheckpointsExtension::class.java))
        .testCheckpoints.get()
    return tasks.register(taskName, taskClass, object : Action<T> {
        // Runs only when Gradle realizes the task. Init and the configured checkpoint may
        // therefore happen late or never.
        override fun execute(task: T) {
            logger.info("Task=$taskName has been realized.")
            task.init(
                AndroidCompactedVariantData.from(variant),
                sentryVariantData,
                configurationAction
            )
            testCheckpoints.configured(taskName)
            logger.debug("Task=$taskName configured.")
        }
    }).also {
        // Recorded at registration time, before and independent of configuration.
        testCheckpoints.registered(taskName)
        logger.debug("Task=$taskName registered.")
    }
}
