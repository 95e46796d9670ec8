/*
 * Implements every reporting callback shown as an empty body, so builds using it report nothing
 * and never fail in reporting.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * BuildReporter that does nothing
 */
class NoopBuildReporter : BuildReporter {
    override fun configureTask(task: Task) {}
    override fun onException(exception: Exception) {}
    override fun reportStaticData(staticData: BuildStaticData) {}
    override fun reportDynamicData(metadataRequestId: String) {}
}
