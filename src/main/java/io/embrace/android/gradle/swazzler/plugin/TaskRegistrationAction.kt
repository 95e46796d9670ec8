/*
 * Registers the Embrace build tasks for each Android application variant. The constructor looks up
 * the shared services in the project's extensions and builds five registration helpers once.
 * execute then runs those helpers for each variant in a fixed order. If any step fails, the error
 * is logged and reported to Sentry, the build reporter and the test checkpoints before the same
 * exception is rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationArtifactUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.il2cpp.Il2CppUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.ndk.NativeArchitectureFilesManager
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.ndk.ObjFolderCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourcesInjectionRegistration
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * One instance is created per project and reused for every variant, so the helpers and services
 * below are shared across variants.
 */
internal class TaskRegistrationAction(project: Project) : Action<ApplicationVariant> {

    private val logger = Logger.newLogger(TaskRegistrationAction::class.java)
    private val sentryLogger: SentryLogger
    private val buildReporter: BuildReporter
    private val testCheckpoints: SwazzlerTestCheckPoints
    private val resourcesInjectionRegistration: ResourcesInjectionRegistration
    private val deobfuscationArtifactUploadTaskRegistration: DeobfuscationArtifactUploadTaskRegistration
    private val il2cppUploadTaskRegistration: Il2CppUploadTaskRegistration
    private val rnSourcemapGeneratorTaskRegistration: EmbraceRnSourcemapGeneratorTaskRegistration
    private val ndkUploadTaskRegistration: NdkUploadTaskRegistration

    /**
     * Each extension must already be registered; a missing one makes checkNotNull throw
     * IllegalStateException, which stops construction.
     */
    init {
        val embraceExtensionInternal = checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
        val swazzlerExtension = checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java))
        val sentryLoggerExtension = checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))
        // the sentry logger provider is realized here
        sentryLogger = sentryLoggerExtension.sentryLogger.get()
        // The build reporter and checkpoint providers are realized eagerly as well, so their
        // values are fixed for all later variants.
        buildReporter = checkNotNull(project.extensions.findByType(BuildReporterExtension::class.java)).buildReporter.get()
        testCheckpoints = checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()
        resourcesInjectionRegistration = ResourcesInjectionRegistration(project)
        deobfuscationArtifactUploadTaskRegistration = DeobfuscationArtifactUploadTaskRegistration(project)
        il2cppUploadTaskRegistration = Il2CppUploadTaskRegistration(project, embraceExtensionInternal)
        rnSourcemapGeneratorTaskRegistration =
            EmbraceRnSourcemapGeneratorTaskRegistration(project, swazzlerExtension, embraceExtensionInternal)
        // The NDK registration receives a file manager built from the swazzler extension and an
        // obj-folder helper that has its own logger and the project's providers.
        ndkUploadTaskRegistration = NdkUploadTaskRegistration(
            project, testCheckpoints,
            NativeArchitectureFilesManager(
                project,
                swazzlerExtension,
                ObjFolderCompatibilityHelper(Logger.newLogger(ObjFolderCompatibilityHelper::class.java), project.providers)
            )
        )
    }

    override fun execute(variant: ApplicationVariant) {
        try {
            logger.debug("Swazzler tasks registration started for variant ${variant.name}.")
            // give each implementation the chance to do its job
            logger.debug("About to register for resources injection")
            resourcesInjectionRegistration.execute(variant)

            logger.debug("About to register for deobfuscation")
            deobfuscationArtifactUploadTaskRegistration.execute(variant)

            logger.debug("About to register for ReactNative source map")
            rnSourcemapGeneratorTaskRegistration.execute(variant)

            logger.debug("About to register for ndk mapping files upload")
            ndkUploadTaskRegistration.execute(variant)

            logger.debug("About to register for IL2CPP upload")

            il2cppUploadTaskRegistration.execute(variant)

            logger.info("Swazzler tasks registration finished for variant ${variant.name}.")
        } catch (e: Exception) {
            // The original exception is reported and rethrown without wrapping, unlike the
            // plugin's handlePluginException.
            logger.error("Error while registering embrace tasks for variant=${variant.name}.", e)
            sentryLogger.sendException(e)
            buildReporter.onException(e)
            testCheckpoints.exception(e)
            throw e
        }
    }
}
