/*
 * Carries out the Android-dependent part of plugin setup once Gradle reports that the Android
 * application plugin is applied. It builds the config, reads the Android extension and creates the
 * "embrace-internal" extension with its variants container, then sets up dependency injection and
 * the build reporter. After that it registers swazzling, configures project-level data, attaches a
 * per-variant action to every application variant and adds an after-evaluate listener. Any
 * exception is passed to the plugin's handlePluginException, which rethrows it wrapped, so the
 * test checkpoints are marked finished only when every step succeeds.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilderForValueSource
import io.embrace.android.gradle.swazzler.di.SetupDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.SetupExecutionPhaseBuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.plugins.AppliedPlugin
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

internal class SwazzlerPluginApplyAction(
    val plugin: SwazzlerPlugin,
    val project: Project,
    val variantConfigurationsListProperty: ListProperty<VariantConfiguration>,
    private val systemWrapper: SystemWrapper,
    val buildIdProvider: Provider<BuildIdProvider>,
    private val gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    val swazzlerExtension: SwazzlerExtension
) : Action<AppliedPlugin> {
    override fun execute(appliedPlugin: AppliedPlugin) {
        plugin.logger.info(
            "Android Application plugin has been applied for " +
                "project=${project.name}. Starting to configure " +
                "embrace plugin."
        )

        try {
            // The config is built first because dependency injection, swazzling and the
            // per-variant action all take it; a failing cast of the "android" property to
            // AppExtension is caught by the same handler.
            val config = plugin.buildConfig(project)

            // obtain the android extension
            val androidExtension = project.properties[PROPERTY_KEY_ANDROID] as AppExtension
            plugin.logger.debug("Android extension obtained.")

            // create internal Embrace extension
            val embraceExtensionInternal = project.extensions.create(
                "embrace-internal",
                EmbraceExtensionInternal::class.java,
                project.objects
            )
            // The variants container is assigned right after creation, so it exists before any
            // variant action runs.
            embraceExtensionInternal.variants = project.objects
                .domainObjectContainer(EmbraceExtensionInternal.VariantExtension::class.java)
            plugin.logger.debug("Embrace extension successfully created")

            val baseInjectable = SetupDependencyInjectionProvider().invoke(project, config)

            // Once the list is first read its value is frozen, and any later attempt to change it
            // fails.
            variantConfigurationsListProperty.finalizeValueOnRead()

            // Exceptions thrown before this assignment reach handlePluginException without a build
            // reporter to notify.
            plugin.buildReporter = SetupExecutionPhaseBuildReporter().invoke(
                project,
                systemWrapper,
                baseInjectable,
                variantConfigurationsListProperty,
                buildIdProvider,
                gradlePhaseInfo
            )

            plugin.logger.debug("About to register swazzling.")
            plugin.registerSwazzling(androidExtension, swazzlerExtension, project, config)

            val variantInfoRetrieverByValueSource = VariantConfigurationBuilderForValueSource(
                project.layout.projectDirectory,
                project.providers
            )

            plugin.logger.info("About to configure each variant")
            // Called before the per-variant action is registered, so the project-level
            // configuration is already applied when variant configuration starts.
            plugin.configureEmbraceExtensionInternalForProject(project, swazzlerExtension)
            // A single instance is shared by all variants; its constructor looks up
            // EmbraceExtensionInternal and fails through checkNotNull if the extension was not
            // created above.
            val tasksRegistrationAction = TaskRegistrationAction(project)
            // configureEach applies the action to variants that already exist and to any added
            // later.
            androidExtension.applicationVariants.configureEach(
                VariantConfigurationAction(
                    this,
                    variantInfoRetrieverByValueSource,
                    config,
                    androidExtension,
                    tasksRegistrationAction
                )
            )

            plugin.logger.info("Registering Project's after evaluation listener.")
            project.afterEvaluate(AfterEvaluateAction(this))
            plugin.testCheckpoints.finished()
        } catch (e: Exception) {
            plugin.handlePluginException(e)
        }
    }
}
