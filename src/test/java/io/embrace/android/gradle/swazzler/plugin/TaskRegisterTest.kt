package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.DefaultTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskRegisterTest {

    @Test
    fun lookupOfRegisteredAndAbsentTasks() {
        val project = ProjectBuilder.builder().build()
        project.tasks.register("ndkUploadTaskRelease", DefaultTask::class.java)

        assertNull(project.tryGetTaskProvider("ndkUploadTaskDebug"))
        assertFalse(project.tryGetTaskProvider("ndkUploadTaskDebug").isTaskRegistered())
        assertEquals("ndkUploadTaskRelease", tryGetTaskProvider(project, "ndkUploadTaskRelease")?.name)
        assertTrue(project.isTaskRegistered("ndkUploadTask", "release"))
        assertFalse(project.isTaskRegistered("ndkUploadTask", "debug"))
    }
}
