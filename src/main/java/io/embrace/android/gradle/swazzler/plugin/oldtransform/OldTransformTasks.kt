/*
 * Wires up the legacy Transform API path. It builds a swazzle manifest from config, registers a
 * SwazzleTransform on the app extension and registers the IRONSOURCE known-issue build service.
 * When ASM is not used, it also registers per-variant rule-generation tasks. A single
 * SmartSwazzlingManager, backed by SwazzlerRulesFileStorage for the project, is shared by the
 * transform and the rules registration.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import org.gradle.api.Project

/**
 * Registers tasks needed for the old transform.
 */
internal fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config
) {
    val swazzleManifest = SwazzleManifest.buildManifest(config)

    // One manager instance goes to both the transform and the rules registration, so both work on
    // the same rules storage.
    val smartSwazzlingManager = SmartSwazzlingManager(
        SwazzlerRulesFileStorage(project)
    )

    registerSwazzlerTransformer(
        project,
        androidExtension,
        swazzlerExtension,
        swazzleManifest,
        smartSwazzlingManager
    )
    registerBuildListenerForTransform(project)
    // The result is true only when per-variant rule tasks were registered and false when ASM is in
    // use.
    if (registerSwazzlingRules(androidExtension, project, smartSwazzlingManager)) {
        project.logger.debug("Successfully registered swazzling rules")
    }
}

/**
 * Register tasks needed to generate swazzling rules. Only needed when not using ASM.
 */
fun registerSwazzlingRules(
    appExtension: AppExtension,
    project: Project,
    smartSwazzlingManager: SmartSwazzlingManager
): Boolean {
    return if (AsmCompatibilityHelper.shouldUseASM(project)) {
        project.logger.debug("Swazzling rules not needed for any variant")
        false
    } else {
        // configureEach runs for each variant, including variants added later, and creates a fresh
        // SwazzlingRulesRegistration for every variant.
        appExtension.applicationVariants.configureEach { variant ->
            project.logger.debug("Registering swazzling rules tasks for variant=${variant.name}")

            val registration = SwazzlingRulesRegistration(project, smartSwazzlingManager)
            registration.execute(variant)
            project.logger.debug("Successfully registered swazzling rules tasks for variant=${variant.name}")
        }
        true
    }
}

private fun registerSwazzlerTransformer(
    project: Project,
    androidExtension: AppExtension,
    swazzleExtension: SwazzlerExtension,
    swazzleManifest: SwazzleManifest,
    smartSwazzlingManager: SmartSwazzlingManager
) {
    // Register the Swazzle Transform
    project.logger.info("Registering Swazzle transform.")

    // requireNotNull throws IllegalArgumentException when the extension is not yet present on the
    // project, so the Sentry logger and build reporter extensions must be added before this runs.
    val sentryLoggerExtension = requireNotNull(
        project.extensions.findByType(
            SentryLoggerExtension::class.java
        )
    )

    val buildReporterExtension = requireNotNull(
        project.extensions.findByType(
            BuildReporterExtension::class.java
        )
    )

    // Encoding is on when the user flag is true or the smart default is true. The call to get()
    // throws if the property has no value.
    val shouldEncodeExtractedFileNames =
        swazzleExtension.encodeExtractedFileNames.get() == true ||
                SmartDefaultsProvider.getEncodeExtractedFileNamesSmartDefault()

    // The logger and reporter providers are resolved with get() here, while the transform is being
    // registered, and not later when it runs.
    androidExtension.registerTransform(
        SwazzleTransform(
            androidExtension,
            swazzleExtension,
            swazzleManifest,
            smartSwazzlingManager,
            sentryLoggerExtension.sentryLogger.get(),
            buildReporterExtension.buildReporter.get(),
            shouldEncodeExtractedFileNames
        )
    )
    project.logger.info("Successfully registered Swazzle transform.")
}

private fun registerBuildListenerForTransform(project: Project) {
    registerKnownIssueBuildService(
        project,
        knownIssueType = KnownIssuesBuildService.KnownIssueType.IRONSOURCE
    )
}
