package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * This action, when executed, will register our dependency strategies,
 * such that every time we we query whether dependency is injected or not,
 * we make the decision whether to do it or not.
 *
 * The case we cannot control is whether any dependency gets added in another
 * configuration action, but that is probably not common or if it is, the user
 * should fix it in a way that configuration action are not getting executed in a
 * way that they resolve or register dependencies.
 */
internal class ComponentMetadataRegistrationAction(
    private val project: Project,
    private val installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar>,
    private val embraceExtensionInternal: EmbraceExtensionInternal,
    private val installedEmbraceCoreSdk: EmbraceDependencyMetadata
) : Action<ComponentMetadataHandler> {

    /**
     * Each strategy registers its metadata rule on the handler, passing the core SDK version so
     * injected modules match it.
     */
    override fun execute(componentMetadataHandler: ComponentMetadataHandler) {
        @Suppress("LoopWithTooManyJumpStatements")
        for (strategy in installDependenciesStrategies) {
            // Compose is checked by its registrar class so that its own opt-out flag can skip just
            // this strategy.
            if (strategy.javaClass == JetpackComposeDependencyStrategy.Registrar::class.java) {
                if (embraceExtensionInternal.disableComposeDependencyInjection.get()) {
                    continue
                }
            }

            strategy.register(componentMetadataHandler, installedEmbraceCoreSdk.version)
            project.logger.debug("Dependency install strategy ${strategy.javaClass} successfully registered")
        }
    }
}
