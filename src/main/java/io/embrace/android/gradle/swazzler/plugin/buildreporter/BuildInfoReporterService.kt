package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

abstract class BuildInfoReporterService :
    BuildService<BuildInfoReporterService.Params>,
    AutoCloseable, OperationCompletionListener, BuildReporter {

    interface Params : BuildServiceParameters {
        val buildStaticData: Property<BuildStaticData>
        fun getIsCollectBuildDataDisabled(): Property<Boolean>
        fun getIsTesting(): Property<Boolean>
        val dependencyInjectionProvider: Property<DependencyInjectionProviderBuildService>
        fun getDidGradleConfigurationPhaseRan(): Property<Boolean>
    }

    // list of all the Embrace tasks that exist. Used to check if the a task falls into the set of Embrace tasks
    @VisibleForTesting
    val embraceTasks: List<String> = listOf(
        "injectEmbraceResources",
        "deobfuscationMappingCompressionTask",
        "deobfuscationMappingUploadTask",
        "cleanEmbraceProjectFor",
        "embraceRNSourcemapGeneratorFor",
        "ndkUploadTask",
        "cleanEmbraceSwazzlingRulesFor",
        "generateEmbraceSwazzlingRulesFor",
    )

    /**
     * Lazy, so the parameters are read only after Gradle has injected them into the service.
     */
    private val buildCheckpoints by lazy { initializeBuildCheckpoints() }
    private val clock by lazy { initializeClock() }

    @VisibleForTesting
    protected var hasAnyTaskFailed: Boolean = false

    @VisibleForTesting
    protected var firstTaskExecutionTime: Long? = null

    override fun configureTask(task: Task) {
    }

    /**
     * The exception will be captured and send along to the dashboard. If you need to attach more
     * metada or try-catch the exception use the onException callback.
     */
    override fun onException(exception: Exception) {
        buildCheckpoints.onException(exception)
    }

    /*
        All Embrace Android Gradle Plugin tasks follow zero build conventions. The first thing that needs to be decided after
        a task is finished is whether the task is included in the set of Embrace tasks.
     */
    override fun onFinish(event: FinishEvent?) {
        // When collection is disabled, no task events are recorded at all.
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }
        event?.let {
            // Runs before the Embrace-task check, so any task finishing starts the timer and can
            // mark the build failed.
            determineFirstTaskExecution(it)
            determineIfFailure(it)
            val taskMetadata = buildEmbraceTaskMetadata(it)
            taskMetadata?.let { metadata ->
                buildCheckpoints.onTaskEvent(metadata)
            }
        }
    }

    // if the event we're handling here is and Embrace task meaning that the task name contains the name of one of the registered
    // Embrace tasks, then do other checks to see if it's an AGP or RNGP invocation. If it is a non-React Native Embrace task or
    // an underlying AGP or RNGP Embrace task, build the TaskMetadata object and send it to the dashboard.
    private fun buildEmbraceTaskMetadata(event: FinishEvent): TaskMetadata? {
        // Order matters: ASM and old transform names also contain generic text, so the specific
        // matchers run before the Embrace task-list match.
        return handleAsmTransformTask(event) ?: handleOldTransformTask(event) ?: handleNonTransformEmbraceTask(event)
    }

    // attempt to handle an Embrace task that is neither an AGP or RNGP related task. Extract the build id from the name of the task,
    // use it as the variant and extract all other relevant task metadata.
    private fun handleNonTransformEmbraceTask(event: FinishEvent): TaskMetadata? {
        // Substring match, so the first list entry contained in the name wins. Example:
        // "ndkUploadTaskRelease" matches "ndkUploadTask" and yields "Release".
        val embraceTaskName = embraceTasks.firstOrNull { event.descriptor.name.contains(it) }
        return if (embraceTaskName != null) {
            val name = event.descriptor.name
            val extractedBuildId = name.substringAfter(embraceTaskName)
            TaskMetadata(
                embraceTaskName,
                extractedBuildId,
                event.result.startTime,
                event.result.endTime,
                TaskMetadataResult.build(event)
            )
        } else {
            null
        }
    }

    // attempt to handle an Embrace task that is AGP-related. Extract the build id from the name of the task, use it as the
    // variant and extract all other relevant task metadata.
    private fun handleOldTransformTask(event: FinishEvent): TaskMetadata? {
        return if (isOldTransformTask(event)) {
            val name = event.descriptor.name
            val embraceAgpSegmentToken = "transformClassesWithswazzleFor"
            // Case-insensitive search, so the variant suffix is taken after the last occurrence.
            // Example: "transformClassesWithSwazzleForDebug" yields "Debug".
            val lastIndexOfSegment = name.lastIndexOf(embraceAgpSegmentToken, ignoreCase = true)
            val buildId = name.substring(lastIndexOfSegment + embraceAgpSegmentToken.length)
            TaskMetadata(
                name,
                buildId,
                event.result.startTime,
                event.result.endTime,
                TaskMetadataResult.build(event)
            )
        } else {
            null
        }
    }

    private fun handleAsmTransformTask(event: FinishEvent): TaskMetadata? {
        return if (isAsmTransformTask(event)) {
            val name = event.descriptor.name
            val transformToken = "transform"
            // Unlike the matcher below, this search is case-sensitive. If "transform" only appears
            // capitalised, lastIndexOf returns -1 and the substring starts at index 8.
            val lastIndexOfTransform = name.lastIndexOf(transformToken)
            val endOfTaskName = name.lastIndexOf("ClassesWithAsm")
            // Example: "transformDebugClassesWithAsm" yields "Debug".
            val buildId = name.substring(lastIndexOfTransform + transformToken.length, endOfTaskName)
            TaskMetadata(
                name,
                buildId,
                event.result.startTime,
                event.result.endTime,
                TaskMetadataResult.build(event)
            )
        } else {
            null
        }
    }

    private fun isOldTransformTask(event: FinishEvent): Boolean {
        val name = event.descriptor.name
        return name.contains("transformClassesWithswazzleFor", ignoreCase = true)
    }

    private fun isAsmTransformTask(event: FinishEvent): Boolean {
        return event.descriptor.name.contains("transform", ignoreCase = true) &&
            event.descriptor.name.endsWith("ClassesWithAsm", ignoreCase = true)
    }

    override fun close() {
        // The same disable flag checked here and in onFinish means nothing is sent when collection
        // is off.
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }
        // The finish time must be recorded before reportData serializes the checkpoints.
        buildCheckpoints.onBuildFinished(clock.now())
        reportData()
    }

    protected open fun initializeBuildCheckpoints(): BuildCheckpoints {
        return BuildCheckpoints(
            parameters.getIsCollectBuildDataDisabled().get(),
            parameters.getIsTesting().get()
        )
    }

    protected open fun initializeClock(): Clock {
        return SystemClock()
    }

    private fun reportData() {
        // Without static data nothing is sent, not even the dynamic checkpoints, because the
        // request id comes from the static data.
        if (parameters.buildStaticData.isPresent) {
            parameters.buildStaticData.get().copy(
                didGradleConfigurationPhaseRan = parameters.getDidGradleConfigurationPhaseRan().get()
            ).also {
                reportStaticData(it)
                // Static data is sent first. The dynamic payload reuses its metadataRequestId to
                // link the two.
                reportDynamicData(it.metadataRequestId)
            }
        }
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        val buildDataSender = parameters.dependencyInjectionProvider.get().getBuildDataSender()
        buildDataSender.sendStaticData(staticData)
    }

    override fun reportDynamicData(metadataRequestId: String) {
        buildCheckpoints.onMetadataRequestId(metadataRequestId)
        val buildDataSender = parameters.dependencyInjectionProvider.get().getBuildDataSender()
        buildDataSender.sendDynamicData(buildCheckpoints)
    }

    private fun determineIfFailure(finishEvent: FinishEvent) {
        if (!hasAnyTaskFailed) {
            // Skipped tasks never count as failures. Any other result that is not a
            // TaskSuccessResult counts, including results that are not task results.
            hasAnyTaskFailed = (
                finishEvent.result !is TaskSkippedResult &&
                    (
                        finishEvent.result !is TaskExecutionResult ||
                            finishEvent.result !is TaskSuccessResult
                        )
                )
            // Once set, the flag stays true, so onTaskFailed fires at most once per build.
            if (hasAnyTaskFailed) {
                buildCheckpoints.onTaskFailed()
            }
        }
    }

    private fun determineFirstTaskExecution(finishEvent: FinishEvent) {
        if (firstTaskExecutionTime == null) {
            // Uses the time this service observed the first finish event, not the task's own start
            // time.
            firstTaskExecutionTime = clock.now()
            buildCheckpoints.onFirstTaskStartedExecution(firstTaskExecutionTime!!)
        }
    }
}
