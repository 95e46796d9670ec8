package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * Timing and outcome of one Embrace task, as sent in the dynamic build data.
 */
data class TaskMetadata(
    val name: String,
    val buildId: String,
    val startTime: Long,
    val endTime: Long,
    val result: TaskMetadataResult,
)
