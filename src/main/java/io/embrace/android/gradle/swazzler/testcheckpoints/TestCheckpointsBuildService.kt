package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * File under the root project that receives the checkpoints, one per line.
 */
const val TEST_CHECKPOINTS_FILE = "build/swazzler-test-checkpoints.txt"

/**
 * Records each checkpoint as a line in [TEST_CHECKPOINTS_FILE] while checkpoints are enabled;
 * records nothing otherwise. The file is started afresh by each build.
 */
abstract class TestCheckpointsBuildService :
    BuildService<TestCheckpointsBuildService.Params>,
    SwazzlerTestCheckPoints {

    interface Params : BuildServiceParameters {
        val rootProjectDir: DirectoryProperty
        val testCheckpointsEnabled: Property<Boolean>
    }

    /**
     * Lazy: the file is made on the first record, so with checkpoints disabled it is never
     * touched.
     */
    private val file by lazy {
        parameters.rootProjectDir.file(TEST_CHECKPOINTS_FILE).get().asFile.apply {
            parentFile.mkdirs()
            // Emptied once per service instance, so each build starts a fresh file and later
            // records append to it.
            writeText("")
        }
    }

    override fun started() = record("started")
    override fun registered(taskName: String) = record("registered $taskName")
    override fun configured(taskName: String) = record("configured $taskName")
    override fun executed(taskName: String) = record("executed $taskName")
    override fun exception(exception: Exception) = record("exception $exception")
    override fun finished() = record("finished")

    /**
     * Synchronized: tasks of parallel projects share this service.
     */
    @Synchronized
    private fun record(event: String) {
        if (parameters.testCheckpointsEnabled.get()) {
            file.appendText("$event\n")
        }
    }
}
