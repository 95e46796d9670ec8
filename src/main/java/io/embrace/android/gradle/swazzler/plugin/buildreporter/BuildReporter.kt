package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * The interface default makes configureTask a no-op unless an implementation overrides it.
 */
interface BuildReporter {
    fun configureTask(task: Task) = Unit

    /**
     * The exception will be captured and send along to the dashboard. If you need to attach more metadata
     * or attempt to try catch the exception use the onException callback.
     */
    fun onException(exception: Exception)

    /**
     * Send the static data to the Swazzler dashboard. This method should be called as soon as Gradle finishes the configuration phase.
     * For more details, consider this section of the Gradle docs: https://docs.gradle.org/current/userguide/build_lifecycle.html
     */
    fun reportStaticData(staticData: BuildStaticData)

    /**
     * Send the data that can change every build invocation, like the BuildCheckpoints for the build, to the Swazzler dashboard.
     */
    fun reportDynamicData(metadataRequestId: String)
}
