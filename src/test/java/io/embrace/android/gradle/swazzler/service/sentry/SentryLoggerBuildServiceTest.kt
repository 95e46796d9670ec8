/*
 * Registers SentryLoggerBuildService with fixed build data, runs a GradleTask subclass whose onRun
 * throws, and then inspects Sentry's global scope. The tags, the user, a breadcrumb and a
 * non-empty last event id show the failure was reported together with build and variant data,
 * while run() still passes the original exception on.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.plugin.buildreporter.NoopBuildReporter
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.sentry.Sentry
import io.sentry.protocol.SentryId
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SentryLoggerBuildServiceTest {

    /**
     * Abstract so that Gradle generates the concrete task class when it is registered.
     */
    abstract class FailingTask : GradleTask() {
        override fun onRun() {
            throw IllegalStateException("boom")
        }
    }

    @Test
    fun aFailingTaskReachesTheSentryClientWithTagsAndBreadcrumbs() {
        val project = ProjectBuilder.builder().build()
        val serviceProvider = project.gradle.sharedServices.registerIfAbsent(
            SentryLoggerBuildService::class.java.name,
            SentryLoggerBuildService::class.java
        ) {
            // The static data supplies the build-wide tags checked later, such as build_env
            // "Console".
            it.parameters.staticData.set(staticData())
        }
        val task = project.tasks.register("uploadSomething", FailingTask::class.java).get()
        task.sentryLogger.set(ProvidedSentryLogger(serviceProvider))
        task.buildReporter.set(NoopBuildReporter())
        task.testCheckpoints.set(SetupTestCheckpoints()(project, project.layout.projectDirectory, false))
        // Supplies variant "release" with app id "abcde" and token "0123456789abcdef", which the
        // per-variant tags are built from.
        task.init<FailingTask>(
            AndroidCompactedVariantData("release", "", "release"),
            project.provider { SentryVariantData("release", "abcde", "0123456789abcdef") },
            null
        )

        // runCatching keeps the thrown exception so its message can be checked.
        val thrown = runCatching { task.run() }.exceptionOrNull()

        assertEquals("boom", thrown?.message)
        Sentry.configureScope { scope ->
            assertEquals("true", scope.tags["build_cache_enabled"])
            assertEquals("Console", scope.tags["build_env"])
            assertEquals("abcde", scope.tags["app-id-release"])
            // The 16-character token is reported as its first eight characters followed by 24
            // asterisks, 32 characters in all.
            assertEquals("01234567************************", scope.tags["api-token-release"])
            assertEquals("abcde", scope.user?.id)
            // The breadcrumb records the task's start before it failed.
            assertTrue(scope.breadcrumbs.any { it.message == "Task=uploadSomething for variant=release is starting execution." })
        }
        // A non-empty last event id shows an event was actually captured.
        assertNotEquals(SentryId.EMPTY_ID, Sentry.getLastEventId())
        serviceProvider.get().close()
    }

    /**
     * Positional values of the build data; "Console" is the one reported as the build_env tag.
     */
    private fun staticData() = BuildStaticData(
        "request-1", emptyList(), "0.3.0", "7.6.4", "7.0.4", true, true, false, "assembleRelease", false, "",
        "Linux", "17", "17", "Console", true, true, false, false, "",
    )
}
