package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Implement this interface to have access to the [DependencyInjectionProvider] Gradle build service
 */
interface DependencyInjectionAware : Task {

    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}
