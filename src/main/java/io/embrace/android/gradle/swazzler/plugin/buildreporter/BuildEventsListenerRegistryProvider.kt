package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject
import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Gives access to Gradle's [BuildEventsListenerRegistry]; create it with ObjectFactory.newInstance
 * so Gradle injects the registry.
 */
@Suppress("UnstableApiUsage")
abstract class BuildEventsListenerRegistryProvider {
    /**
     * Gradle fills this getter only on instances it creates, not on direct construction.
     */
    @get:Inject
    abstract val buildEventsListenerRegistry: BuildEventsListenerRegistry
}
