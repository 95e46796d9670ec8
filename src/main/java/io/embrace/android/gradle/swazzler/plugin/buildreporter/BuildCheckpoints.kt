package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson

/**
 * Collects the data of one build invocation (timings, task results, failures) that is sent as the
 * dynamic build data. Nothing is recorded when collection is disabled.
 */
class BuildCheckpoints(
    private val isCollectBuildDataDisabled: Boolean,
    private val isTesting: Boolean,
) {
    /**
     * Each field stays null, false or empty until its event is recorded; toJson sends them as they
     * are.
     */
    private var metadataRequestId: String? = null
    private var firstTaskStartedExecutionTime: Long? = null
    private var buildFinishedTime: Long? = null
    private var taskFailed: Boolean = false
    private val exceptions = mutableListOf<String>()
    private val tasks = mutableListOf<TaskMetadata>()

    /**
     * Every recorder and toJson lock this instance, so a JSON snapshot never interleaves with a
     * recording call.
     */
    @Synchronized
    fun onMetadataRequestId(metadataRequestId: String) = record {
        this.metadataRequestId = metadataRequestId
    }

    @Synchronized
    fun onFirstTaskStartedExecution(time: Long) = record {
        firstTaskStartedExecutionTime = time
    }

    @Synchronized
    fun onTaskEvent(taskMetadata: TaskMetadata) = record {
        tasks.add(taskMetadata)
    }

    @Synchronized
    fun onTaskFailed() = record {
        taskFailed = true
    }

    @Synchronized
    fun onException(exception: Exception) = record {
        // Kept as stack trace text, so the list serializes as plain strings.
        exceptions.add(exception.stackTraceToString())
    }

    @Synchronized
    fun onBuildFinished(time: Long) = record {
        buildFinishedTime = time
    }

    /**
     * The JSON body of the dynamic build data; "testing" marks builds run for the test checkpoints.
     */
    @Synchronized
    fun toJson(): String = Gson().toJson(
        mapOf(
            "metadataRequestId" to metadataRequestId,
            "firstTaskStartedExecutionTime" to firstTaskStartedExecutionTime,
            "buildFinishedTime" to buildFinishedTime,
            "taskFailed" to taskFailed,
            "exceptions" to exceptions,
            "tasks" to tasks,
            "testing" to isTesting,
        )
    )

    /**
     * When collection is disabled every recorder is a no-op, so only "testing" carries a real
     * value.
     */
    private inline fun record(block: () -> Unit) {
        if (!isCollectBuildDataDisabled) {
            block()
        }
    }
}
