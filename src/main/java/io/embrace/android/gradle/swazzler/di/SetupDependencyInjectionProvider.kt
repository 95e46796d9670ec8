/*
 * Creates one shared build service that holds the dependency injection params built from the
 * plugin config, and hands its provider to every task that implements DependencyInjectionAware.
 * invoke runs three steps in order: it builds the params, registers the service, then attaches the
 * service to the matching tasks. It returns the same provider it gives the tasks. Task wiring is
 * lazy through configureEach, and each task's property is locked once it is set.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import org.gradle.api.Project
import org.gradle.api.provider.Provider

internal class SetupDependencyInjectionProvider(
    private val logger: Logger<SetupDependencyInjectionProvider> = Logger.newLogger(SetupDependencyInjectionProvider::class.java)
) {
    /**
     * Called as an operator, so callers write setup(project, config). The returned provider is the
     * same object given to the tasks, so anything that resolves it later uses the same service
     * registration.
     */
    operator fun invoke(
        project: Project,
        config: Config
    ): Provider<out DependencyInjectionProvider> {
        logger.debug("Creating dependency injection provider that will be used for all tasks")

        // The params come back as an array and are spread into the vararg of the registration
        // helper, which turns them back into a list.
        val dependencyInjectionParams = buildDependencyInjectionParams(config)
        val dependencyInjectionProvider =
            generateDependencyInjectionProviderBuildService(project, *dependencyInjectionParams)

        configureDependencyInjectionProviderTasks(project, dependencyInjectionProvider)

        return dependencyInjectionProvider
    }

    // Every DependencyInjectionAware task declares the shared build service
    // and gets the provider wired into its own property.
    private fun configureDependencyInjectionProviderTasks(
        project: Project,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
    ) {
        // configureEach is lazy. The block runs for each matching task only when that task is
        // realized, including tasks registered after this call, and never for tasks that are not
        // realized.
        project.tasks
            .withType(DependencyInjectionAware::class.java)
            .configureEach {
                logger.debug("Successfully created dependency injection provider")
                // registerIfAbsent returns Provider<DependencyInjectionProviderBuildService>, and
                // usesService takes a provider of a build service type, so the declared type is
                // narrowed back. Generics are erased, so the cast checks nothing at runtime.
                @Suppress("UNCHECKED_CAST")
                it.usesService(dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>)
                configureDependencyInjectionProviderTask(it, dependencyInjectionProvider)
                logger.debug("Dependency injection provider successfully configured")
            }
    }

    private fun configureDependencyInjectionProviderTask(
        task: DependencyInjectionAware,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
    ) {
        logger.debug("Configuring dependency injection provider for task=${task.name}")
        val depInjectionProperty = task.dependencyInjectionProvider

        depInjectionProperty.set(dependencyInjectionProvider)
        // finalizeValueOnRead fixes the value the first time the task reads it. disallowChanges
        // then makes any later set on this property fail, so the provider can't be swapped after
        // this point.
        depInjectionProperty.finalizeValueOnRead()
        depInjectionProperty.disallowChanges()
    }

    // Registers the shared build service (once per build) that carries the dependency injection params.
    private fun generateDependencyInjectionProviderBuildService(
        project: Project,
        vararg dependencyInjectionParams: DependencyInjectionParams
    ): Provider<DependencyInjectionProviderBuildService> =
        project.gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java
        ) {
            // registerIfAbsent runs this block only when the service is first registered. If a
            // service with this name already exists in the build, that service and its params are
            // returned, and these params are not applied.
            it.parameters.dependencyInjectionParams.set(dependencyInjectionParams.toList())
        }
}
