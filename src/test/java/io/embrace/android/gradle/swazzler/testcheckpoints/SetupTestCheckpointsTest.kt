/*
 * With checkpoints disabled through the false argument, started() must write no checkpoint file
 * and leave a lint task enabled.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.DefaultTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTestCheckpointsTest {

    @Test
    fun disabledRecordsNothingAndKeepsLint() {
        val project = ProjectBuilder.builder().build()
        val checkpoints = SetupTestCheckpoints()(project, project.layout.projectDirectory, false)
        project.tasks.register("lintRelease", DefaultTask::class.java)
        checkpoints.started()

        assertFalse(project.file(TEST_CHECKPOINTS_FILE).exists())
        assertTrue(project.tasks.getByName("lintRelease").enabled)
    }
}
