/*
 * Turns a Gradle task finish event into the outcome sent in the build data. The checks run in
 * order: skipped, then success (split into cached, up-to-date or plain), then failure; any other
 * result gives UNKNOWN.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * How a task ended.
 */
enum class TaskMetadataResult {
    SUCCESS,
    UP_TO_DATE,
    FROM_CACHE,
    SKIPPED,
    FAILED,
    UNKNOWN;

    companion object {
        fun build(event: FinishEvent): TaskMetadataResult = when (val result = event.result) {
            is TaskSkippedResult -> SKIPPED
            is TaskSuccessResult -> when {
                // Cache is checked before up-to-date, so a result flagged as both counts as
                // FROM_CACHE.
                result.isFromCache -> FROM_CACHE
                result.isUpToDate -> UP_TO_DATE
                else -> SUCCESS
            }
            is FailureResult -> FAILED
            else -> UNKNOWN
        }
    }
}
