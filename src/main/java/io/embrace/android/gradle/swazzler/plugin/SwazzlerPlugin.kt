/*
 * Sets up the Gradle plugin that wires Embrace build tasks into an Android application project.
 * apply creates the "swazzler" extension, an empty list of variant configurations, a build id
 * provider, a Sentry logger and test checkpoints. It defers all Android-specific work to
 * SwazzlerPluginApplyAction, which Gradle runs once the Android application plugin is present.
 * That action calls back into this class for the config, swazzling registration and project-level
 * extension setup. sentryLogger and testCheckpoints are set in apply, and buildReporter is set by
 * the action, so the other methods need apply to have run first, and any failure goes through
 * handlePluginException.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.registerAsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.SetupGradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectNotSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.oldtransform.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SetupExecutionPhaseSentryLogger
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.DeprecationsVerificator
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider

private const val EXTENSION_SWAZZLER = "swazzler"

internal const val PROPERTY_KEY_ANDROID = "android"

private const val ANDROID_APPLICATION_PLUGIN = "com.android.application"

class SwazzlerPlugin : Plugin<Project> {

    /**
     * Public because SwazzlerPluginApplyAction logs through the plugin's logger instead of
     * creating its own.
     */
    val logger = Logger.newLogger(SwazzlerPlugin::class.java)

    /**
     * Assigned inside apply; handlePluginException and configureEmbraceExtensionInternalForVariant
     * read it, so calling either before apply throws UninitializedPropertyAccessException.
     */
    private lateinit var sentryLogger: SentryLogger

    /**
     * Stays null until SwazzlerPluginApplyAction assigns it, so handlePluginException reports to
     * it only when it exists.
     */
    var buildReporter: BuildReporter? = null

    lateinit var testCheckpoints: SwazzlerTestCheckPoints

    override fun apply(project: Project) {
        // Runs before anything else is created, so the deprecated JSON check sees the plain
        // project directory.
        DeprecationsVerificator.verifySwazzlerJsonConfiguration(project.layout.projectDirectory)
        // The returned value is a provider; calling get() here realizes it during apply, so the
        // configuration phase is recorded each time the plugin is applied.
        val gradlePhaseInfo = SetupGradlePhaseInfo.build(project).also {
            logger.info("Gradle configuration phase running")
            it.get().onConfigurationPhaseRan()
        }

        val systemWrapper = SystemWrapper()
        // The project is passed as the extension's constructor argument; build scripts configure
        // it under the "swazzler" name.
        val swazzlerExtension = project.extensions.create(EXTENSION_SWAZZLER, SwazzlerExtension::class.java, project)
        logger.debug("Swazzler extension successfully created")

        // The empty-list convention means readers get an empty list rather than an absent value
        // when no variant configuration was added.
        val variantConfigurationsList = project.objects.listProperty(VariantConfiguration::class.java).convention(emptyList())

        // One provider is built here and shared by the Sentry logger and, through the apply
        // action, by every task that needs the build id.
        val buildIdProvider = initializeBuildIdProvider(project).also { buildIdProviderLazy ->
            sentryLogger = SetupExecutionPhaseSentryLogger()(project, systemWrapper, variantConfigurationsList, buildIdProviderLazy)
        }

        // Checkpoints are rooted at the root project's directory even when the plugin is applied
        // to a subproject.
        testCheckpoints = SetupTestCheckpoints()(project, project.rootProject.layout.projectDirectory, project.isTestCheckpointsEnabled)
        testCheckpoints.started()

        Logger.setEmbraceLogLevel(project.logLevel)

        logger.info("Embrace plugin entry point for project=${project.name}. Will not configure until android application plugin has been applied.")

        // withPlugin runs the action at once if the Android application plugin is already applied,
        // or later when it is; if it is never applied, no Android configuration or task
        // registration happens.
        project.pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN, SwazzlerPluginApplyAction(this, project, variantConfigurationsList, systemWrapper, buildIdProvider, gradlePhaseInfo, swazzlerExtension))
    }

    /**
     * Failures are not swallowed: handlePluginException wraps and rethrows them, so the build
     * fails.
     */
    fun onProjectEvaluated(evaluatedProject: Project) {
        try {
            logger.info("Project=${evaluatedProject.name} has been evaluated, Embrace.io tasks will try to get registered.")

            registerDependencyManager(evaluatedProject)
            logger.info("Successfully configured Embrace.io swazzler plugin.")
        } catch (exc: Exception) {
            handlePluginException(exc)
        }
    }

    /**
     * Configures [EmbraceExtensionInternal] for the project.
     */
    fun configureEmbraceExtensionInternalForProject(project: Project, swazzlerExtension: SwazzlerExtension) {
        // Each configure call runs its action against the already created
        // EmbraceExtensionInternal, so this must be called after the apply action has created it;
        // the smart configuration is applied before the non-smart one.
        with(project.extensions) {
            configure(
                EmbraceExtensionInternal::class.java,
                ProjectSmartConfigurationToEmbraceExtensionInternal(project, swazzlerExtension)
            )
            configure(
                EmbraceExtensionInternal::class.java,
                ProjectNotSmartConfigurationToEmbraceExtensionInternal(swazzlerExtension)
            )
        }
    }

    /**
     * Configures [EmbraceExtensionInternal] with the data of the given variant.
     */
    fun configureEmbraceExtensionInternalForVariant(
        variant: ApplicationVariant,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
        swazzlerExtension: SwazzlerExtension
    ) {
        // Compact the variant data and attach it to the extension
        val androidVariantData = AndroidCompactedVariantData.from(variant)
        // The five actions run in this order on the same extension, and the compacted variant data
        // is built once and shared by the variant-data and smart-configuration steps.
        with (project.extensions) {
            configure(
                EmbraceExtensionInternal::class.java,
                VariantConfigurationToEmbraceExtensionInternal(
                    variant.name,
                    variantConfigurationProvider,
                    project.objects,
                    project.providers
                )
            )
            configure(
                EmbraceExtensionInternal::class.java,
                VariantDataToEmbraceExtensionInternal(
                    variant.name,
                    androidVariantData,
                    project.layout.buildDirectory,
                    project.objects
                )
            )
            configure(
                EmbraceExtensionInternal::class.java,
                BuildIdToEmbraceExtensionInternal(
                    variant.name,
                    buildIdProvider,
                    project.objects,
                    project.providers
                )
            )
            configure(
                EmbraceExtensionInternal::class.java,
                ConfigToEmbraceExtensionInternal(
                    config
                )
            )

            // Runs last and reads sentryLogger, so apply must already have initialized it.
            configure(
                EmbraceExtensionInternal::class.java,
                VariantSmartConfigurationToEmbraceExtensionInternal(
                    variantConfigurationProvider,
                    androidVariantData,
                    androidExtension,
                    project,
                    sentryLogger,
                    swazzlerExtension
                )
            )
        }
    }

    /**
     * Exactly one of the two mechanisms is registered per project, as decided by
     * AsmCompatibilityHelper.
     */
    fun registerSwazzling(
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        project: Project,
        config: Config
    ) {
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using WebObject ASM API for Swazzling")
            registerAsmTasks(project, swazzlerExtension)
            logger.debug("Successfully registered WebOjbect ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            registerOldTransformTasks(project, androidExtension, swazzlerExtension, config)
            logger.debug("Successfully registered Old Transform API")
        }
    }

    private fun initializeBuildIdProvider(project: Project): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")
        val buildIdProvider = project.buildBuildIdProvider()
        logger.debug("Successfully created build id provider")
        return buildIdProvider
    }

    /**
     * The checkpoints and build reporter receive the original exception while Sentry gets the
     * wrapper; the method never returns normally because it always ends by throwing the wrapper.
     */
    fun handlePluginException(e: Exception) {
        val swazzlerException = SwazzlerException("An exception was thrown while configuring SwazzlerPlugin.", e)
        testCheckpoints.exception(e)
        sentryLogger.sendException(swazzlerException)
        buildReporter?.onException(e)
        throw swazzlerException
    }

    /**
     * A null, empty or whitespace-only baseUrl, such as "  ", gives the default Config(); any
     * other value is passed to Config as the host.
     */
    fun buildConfig(project: Project): Config {
        logger.debug("Initializing config")
        return project.baseUrl.let {
            if (!it.isNullOrBlank()) {
                logger.debug("Replacing host with:$it")
                Config(it)
            } else {
                Config()
            }
        }
    }

    /**
     * The dependency installer is driven by the installStrategies list.
     */
    private fun registerDependencyManager(project: Project) {
        logger.info("Will use new dependencies installer")
        project.installDependencies(installStrategies)
    }
}
