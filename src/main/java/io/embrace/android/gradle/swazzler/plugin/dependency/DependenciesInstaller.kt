/*
 * Adds the Embrace core SDK to the implementation configuration when it is not declared, and
 * registers component metadata rules for the supporting dependency strategies. Both steps run
 * inside withDependencies, so they happen when the configuration's dependencies are first
 * resolved, not when the plugin is applied. The core SDK version found or chosen there is passed
 * to every strategy registrar through ComponentMetadataRegistrationAction.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencySet

/**
 * Default registrar set; ComponentMetadataRegistrationAction skips the Compose registrar when
 * Compose injection is disabled.
 */
val installStrategies: Set<InstallDependencyStrategyRegistrar> = setOf(
    OkHttpInstallDependencyStrategy.Registrar,
    FcmInstallDependencyStrategy.Registrar,
    JetpackComposeDependencyStrategy.Registrar
)

/**
 * Registers a rule per dependency we should inject a dependency on whenever get required.
 */
internal fun Project.installDependencies(
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {
    val embraceExtensionInternal =
        this.extensions.getByType(EmbraceExtensionInternal::class.java)

    // This switch stops both the core SDK install and every strategy registration.
    if (embraceExtensionInternal.disableDependencyInjection.get()) {
        this.logger.info("Embrace dependencies will not be automatically installed because dependency injection is disabled.")
        return
    }
    configurations.named("implementation").configure {
        // If registering the hook throws InvalidUserDataException, an explanation is logged and
        // the exception is rethrown, so the build still fails.
        try {
            it.withDependencies { dependencySet ->
                val installedEmbraceCoreSdk = this@installDependencies.installEmbraceCoreSdk(dependencySet)
                this@installDependencies.dependencies.components(
                    ComponentMetadataRegistrationAction(
                        project = this@installDependencies,
                        installDependenciesStrategies = installDependenciesStrategies,
                        embraceExtensionInternal = embraceExtensionInternal,
                        installedEmbraceCoreSdk = installedEmbraceCoreSdk
                    )
                )
            }
        } catch (e: InvalidUserDataException) {
            this@installDependencies.logger.error("This happens because someone that gets executed before swazzler-plugin is resolving dependencies (either explicit or implicitly) at configuration time. We recommend to find who's doing that, and fix it. Gradle does not recommend resolving dependencies during configuration phase.")
            throw e
        }
    }
}

internal fun Project.installEmbraceCoreSdk(nonResolvedDependencies: DependencySet): EmbraceDependencyMetadata {
    val installedEmbraceSdkVersion = findInstalledEmbraceSdk(nonResolvedDependencies)

    // A matching dependency with a null or blank version counts as absent, so the default Core
    // metadata is added. Otherwise the declared version is reused, so the other Embrace modules
    // get that same version.
    return if (installedEmbraceSdkVersion.isNullOrBlank()) {
        logger.info("Installing embrace-android-sdk dependency")
        val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()
        val embraceSdkDependency = dependencies.create(embraceCoreSdkMetadata.gradleShortNomenclature())

        nonResolvedDependencies.add(embraceSdkDependency)
        logger.info("${embraceCoreSdkMetadata.gradleShortNomenclature()} successfully installed")
        embraceCoreSdkMetadata
    } else {
        logger.info("embrace-android-sdk will not be automatically installed because it has already been added with " +
            "version=$installedEmbraceSdkVersion")
        logger.debug("If any other embrace dependency gets installed will use version=$installedEmbraceSdkVersion")
        EmbraceDependencyMetadata.Core(installedEmbraceSdkVersion)
    }
}

/**
 * Matches on group and artefact name only and returns the version of the first match; any later
 * matching declarations are ignored.
 */
private fun findInstalledEmbraceSdk(dependencySet: DependencySet): String? {
    val embraceCoreSdkMetadata = EmbraceDependencyMetadata.Core()
    val dependency = dependencySet.firstOrNull {
        it.group == embraceCoreSdkMetadata.group && it.name == embraceCoreSdkMetadata.artefact
    }

    return dependency?.version
}
