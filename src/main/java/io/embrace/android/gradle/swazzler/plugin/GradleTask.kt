/*
 * Provides a shared base for the plugin's tasks that wraps configuration and execution with error
 * reporting to Sentry, a build reporter and test checkpoints. Its collaborators live in Gradle
 * properties built from the injected ObjectFactory. init must run before execution because it
 * supplies the variant data and the Sentry variant provider that run reads. Subclasses put their
 * work in onRun, which run calls between a start breadcrumb and a finish breadcrumb.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterAwareTask
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryAwareTask
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsAwareTask
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

abstract class GradleTask :
    DefaultTask(),
    SentryAwareTask,
    BuildReporterAwareTask,
    DependencyInjectionAware,
    TestCheckpointsAwareTask {

    private val logger = Logger.newLogger(GradleTask::class.java)

    /**
     * Gradle overrides this getter in the class it generates for the task, and the body throws
     * only if no injection happened. The property fields below call it while the object is
     * constructed, so they rely on that injection.
     */
    @get:Inject
    open val objects: ObjectFactory
        get() = throw UnsupportedOperationException()

    private val dependencyInjectionProviderProperty: Property<DependencyInjectionProvider> =
        objects.property(DependencyInjectionProvider::class.java)

    override val dependencyInjectionProvider: Property<DependencyInjectionProvider>
        get() = dependencyInjectionProviderProperty

    private val sentryLoggerProperty: Property<SentryLogger> = objects.property(
        SentryLogger::class.java
    )

    override val sentryLogger: Property<SentryLogger>
        get() = sentryLoggerProperty

    private val buildReporterProperty: Property<BuildReporter> = objects.property(
        BuildReporter::class.java
    )

    override val buildReporter: Property<BuildReporter>
        get() = buildReporterProperty

    private val testCheckpointsProperty: Property<SwazzlerTestCheckPoints> =
        objects.property(SwazzlerTestCheckPoints::class.java)

    override val testCheckpoints: Property<SwazzlerTestCheckPoints>
        get() = testCheckpointsProperty

    private val variantDataProperty: Property<AndroidCompactedVariantData> =
        objects.property(AndroidCompactedVariantData::class.java)

    /**
     * It is assigned only in init and read in run, so running a task that was never initialised
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var sentryVariantData: Provider<SentryVariantData>

    fun <T : GradleTask> init(
        variantData: AndroidCompactedVariantData,
        sentryVariantData: Provider<SentryVariantData>,
        configurationAction: Action<T>?
    ) {
        variantDataProperty.set(variantData)
        this.sentryVariantData = sentryVariantData

        logger.debug("Task=$name for variant=${variantData.name} is starting to get configured.")
        try {
            // The cast is unchecked because of erasure. A mismatched action type therefore shows
            // up as a ClassCastException inside this try, where it is reported and wrapped like
            // any other failure.
            configurationAction?.execute(this as T)
        } catch (e: Exception) {
            // A configuration failure is recorded by every collaborator and then rethrown wrapped
            // in a TaskException that names the task. These get() calls require the collaborator
            // properties to be set already.
            testCheckpoints.get().exception(e)
            sentryLoggerProperty.get().sendException(e)
            buildReporterProperty.get().onException(e)
            throw TaskException("An exception was thrown while initializing task: $name", e)
        }
    }

    @TaskAction
    fun run() {
        try {
            val msg = "Task=$name for variant=${variantDataProperty.get().name} is starting execution."
            // The variant is activated before any breadcrumb is added. orNull passes null when the
            // provider has no value.
            sentryLoggerProperty.get().activateVariant(sentryVariantData.orNull)
            sentryLoggerProperty.get().addBreadcrumb(msg)
            logger.debug(msg)
            onRun()
            // This line is reached only when onRun returns normally, so the checkpoint marks the
            // task as executed only on success.
            testCheckpoints.get().executed(taskName = name)
            sentryLoggerProperty.get().addBreadcrumb(
                "Task=$name for variant=${variantDataProperty.get().name} finished execution."
            )
        } catch (e: Exception) {
            sentryLoggerProperty.get().sendException(e)
            buildReporterProperty.get().onException(e)
            testCheckpoints.get().exception(e)
            // Unlike init, this rethrows the original exception unwrapped, so Gradle fails the
            // task with that same exception.
            throw e
        }
    }

    abstract fun onRun()

    /**
     * Marked Internal so the variant data is not treated as a task input for up-to-date checks.
     */
    @get:Internal
    val variantInfo: Property<AndroidCompactedVariantData>
        get() = variantDataProperty
}
