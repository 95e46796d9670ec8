package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SwazzlerPluginTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun `without the Android plugin only the plugin's own extensions exist`() {
        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build()

        project.pluginManager.apply(SwazzlerPlugin::class.java)

        assertTrue(project.extensions.getByName("swazzler") is SwazzlerExtension)
        assertTrue(project.extensions.getByName("sentry-logger") is SentryLoggerExtension)
        assertNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java))
        assertNull(project.extensions.findByName("embrace-internal"))
        assertNull(project.extensions.findByName("build-reporter"))
    }

    @Test
    fun `an old swazzler-config json fails the build`() {
        val dir = tmp.newFolder()
        dir.resolve("src/main").mkdirs()
        dir.resolve("src/main/swazzler-config.json").writeText("{}")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()

        try {
            project.pluginManager.apply("io.embrace.android.gradle.swazzler")
            fail("the plugin applied")
        } catch (e: Exception) {
            val messages = generateSequence<Throwable>(e) { it.cause }.map { it.message }.toList()
            assertTrue(messages.toString(), messages.any {
                it == "Configuring Swazzler through swazzler-config.json is not supported anymore. " +
                    "Use swazzlerExtension in build.gradle instead. Please contact support for more details."
            })
        }
    }
}
