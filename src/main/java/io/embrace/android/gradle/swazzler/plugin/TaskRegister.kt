package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskContainer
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

/**
 * The same registration, with a configuration block that has the task as receiver.
 */
internal fun <T : GradleTask> registerTask(
    project: Project,
    name: String,
    type: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    configuration: (T.() -> Unit)?
): TaskProvider<T> = project.registerTask(name, type, variant, sentryVariantData, configuration?.let { Action<T>(it) })

/**
 * The same registration, with a configuration action that gets the task as argument.
 */
@JvmName("registerTaskWithAction")
internal fun <T : GradleTask> registerTask(
    project: Project,
    taskName: String,
    taskType: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    configureAction: Action<T>
): TaskProvider<T> = project.registerTask(taskName, taskType, variant, sentryVariantData, configureAction)

/**
 * The task named [name], or null when no such task is registered. Does not realize the task.
 */
internal fun Project.tryGetTaskProvider(name: String): TaskProvider<Task>? =
    try {
        tasks.named(name)
    } catch (e: UnknownTaskException) {
        null
    }

@JvmName("tryGetTaskProviderOf")
internal fun tryGetTaskProvider(project: Project, name: String): TaskProvider<Task>? = project.tryGetTaskProvider(name)

/**
 * Whether the task that registerTask names after [name] and [variantName] is registered, e.g.
 * "ndkUploadTask" and "release" check "ndkUploadTaskRelease". Does not realize the task.
 */
internal fun TaskContainer.isTaskRegistered(name: String, variantName: String): Boolean =
    names.contains("$name${variantName.capitalize()}")

internal fun Project.isTaskRegistered(name: String, variantName: String): Boolean = tasks.isTaskRegistered(name, variantName)

@JvmName("isTaskRegisteredIn")
internal fun isTaskRegistered(project: Project, name: String, variantName: String): Boolean =
    project.isTaskRegistered(name, variantName)

/**
 * Whether a looked-up task provider (see tryGetTaskProvider) points at a registered task.
 */
internal fun TaskProvider<*>?.isTaskRegistered(): Boolean = this != null && isPresent
