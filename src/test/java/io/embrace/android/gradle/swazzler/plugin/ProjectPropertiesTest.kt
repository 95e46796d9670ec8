package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.setGradleProperties
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class ProjectPropertiesTest {

    @Test
    fun `an unknown instrumentation scope names the allowed values`() {
        val project = ProjectBuilder.builder().build()
        setGradleProperties(project, mapOf(EMBRACE_INSTRUMENTATION_SCOPE to "everything"))

        val message = try {
            project.instrumentationScope
            "no failure"
        } catch (e: RuntimeException) {
            e.message
        }

        assertEquals(
            "Please check that embrace.instrumentationScope property in gradle.properties file is one " +
                "of the allowed values from PROJECT, ALL",
            message
        )
    }
}
