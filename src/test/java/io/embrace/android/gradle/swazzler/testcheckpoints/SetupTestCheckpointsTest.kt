package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.DefaultTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTestCheckpointsTest {

    private val project = ProjectBuilder.builder().build()
    private val file = project.file(TEST_CHECKPOINTS_FILE)

    private fun setup(enabled: Boolean) {
        val checkpoints = SetupTestCheckpoints()(project, project.layout.projectDirectory, enabled)
        checkpoints.started()
        project.tasks.register("lintRelease", DefaultTask::class.java)
        checkpoints.registered("lintRelease")
        checkpoints.exception(IllegalStateException("boom"))
        project.extensions.getByType(TestCheckpointsExtension::class.java).testCheckpoints.get().finished()
    }

    @Test
    fun enabledRecordsEventsAndDisablesLint() {
        setup(enabled = true)
        assertEquals(
            listOf("started", "registered lintRelease", "exception java.lang.IllegalStateException: boom", "finished"),
            file.readLines()
        )
        assertFalse(project.tasks.getByName("lintRelease").enabled)
    }

    @Test
    fun disabledRecordsNothingAndKeepsLint() {
        setup(enabled = false)
        assertFalse(file.exists())
        assertTrue(project.tasks.getByName("lintRelease").enabled)
    }
}
