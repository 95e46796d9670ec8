/*
 * Wires the variant's projectType, unitySymbolsDir and ndkEnabled properties to lazy providers, so
 * nothing is computed until the values are read. One provider finds the Unity symbols directory
 * and, from it, the project type, and returns both as a pair. Two mapped providers then split that
 * pair into the two properties. ndkEnabled prefers an explicit value from the variant
 * configuration and otherwise derives a smart default from the project type already set on the
 * extension, so projectType has to be assigned before ndkEnabled is read.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * This action resolves the project type, the Unity symbols directory and whether NDK is enabled for a specific variant,
 * and maps them to the variant's [EmbraceExtensionInternal] settings.
 *
 * Values set in the variant configuration are used when present; otherwise smart defaults are applied.
 */
class VariantSmartConfigurationToEmbraceExtensionInternal(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val sentryLogger: SentryLogger,
    private val swazzlerExtension: SwazzlerExtension,
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(VariantSmartConfigurationToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        // Both properties below map this one provider, so the symbols directory and the project
        // type come from the same computation.
        val projectTypeAndUnitySymbolsDirProvider = project.provider {
            // orNull lets a missing variant configuration pass through as null, in which case the
            // symbols lookup receives no Unity config.
            val variantConfig = variantConfigurationProvider.orNull

            // For a subproject, the parent's directory is used as the root. A root project has no
            // parent, so it serves as both the root and the subproject.
            val realProject = project.parent ?: project
            val symbolFilesManager = UnitySymbolFilesManager.of(sentryLogger)
            val unitySymbolsDir = symbolFilesManager.getSymbolsDir(
                projectRootDirectory = realProject.layout.projectDirectory,
                subProjectDirectory = project.layout.projectDirectory,
                variantInfo = variantInfo,
                unityConfig = variantConfig?.unityConfig,
            )
            // The project type is derived from the symbols directory found above, so this check
            // has to run after that lookup.
            val projectType = ProjectTypeVerifier.getProjectType(
                unitySymbolsDir = unitySymbolsDir,
                androidExtension = androidExtension,
                swazzlerExtension = swazzlerExtension,
            )
            Pair(unitySymbolsDir, projectType)
        }

        // Symbols for Unity: evaluate if project is Unity and for which Unity build config (if any)
        extension.projectType.set(
            GradleCompatibilityHelper.map(
                projectTypeAndUnitySymbolsDirProvider,
                project.providers,
            ) { value -> value.second },
        )

        extension.unitySymbolsDir.set(
            GradleCompatibilityHelper.map(
                projectTypeAndUnitySymbolsDirProvider,
                project.providers,
            ) { value -> value.first },
        )

        extension.ndkEnabled.set(
            project.provider {
                // An explicit value wins whether it is true or false, and only a null value falls
                // through to the smart default.
                if (variantConfigurationProvider.orNull?.ndkEnabled != null) {
                    val customerEnabledNdk = variantConfigurationProvider.orNull?.ndkEnabled
                    logger.debug("Ndk enabled has been set by the customer. NdkEnabled=$customerEnabledNdk")

                    customerEnabledNdk
                } else {
                    logger.debug(
                        "Ndk enabled has not been set by the customer. " +
                            "We will automatically decide if ndk is enabled.",
                    )
                    // This reads the projectType property assigned above at evaluation time, which
                    // resolves the pair provider's computation if it has not already run.
                    val currentProjectType = extension.projectType.get()
                    val automaticNdkEnabled = SmartDefaultsProvider.getNdkEnabledSmartDefault(projectType = currentProjectType)
                    logger.debug("Automatic ndkEnabled=$automaticNdkEnabled")

                    automaticNdkEnabled
                }
            },
        )
    }
}
