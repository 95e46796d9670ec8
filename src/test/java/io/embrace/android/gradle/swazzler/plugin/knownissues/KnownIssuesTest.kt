package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.lang.reflect.Proxy
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.tooling.Failure
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskFailureResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KnownIssuesTest {

    @Test
    fun aFailedTaskWithTheMoshiTextEndsTheBuildWithItsAdvice() {
        val project = ProjectBuilder.builder().build()
        registerKnownIssueBuildService(project, KnownIssuesBuildService.KnownIssueType.IRONSOURCE)
        registerKnownIssueBuildService(project, KnownIssuesBuildService.KnownIssueType.MOSHI)
        val registration = project.gradle.sharedServices.registrations.single()
        val service = registration.service.get() as KnownIssuesBuildService
        assertEquals(listOf("IronSource Mediation SDK Issue", "Moshi MultiRelease-jar Issue"), service.knownIssuesListeners.map { it.name })

        val failure = fake<Failure>("getDescription" to "java.lang.IllegalArgumentException: Unsupported class file major version 61")
        service.onFinish(fake<FinishEvent>("getResult" to fake<TaskFailureResult>("getFailures" to listOf(failure))))

        try {
            service.close()
            fail("the known issue should end the build with its advice")
        } catch (e: SwazzlerException) {
            assertTrue(e.message!!.contains("upgrade Android Gradle Plugin to version 7.1.2 or greater"))
            assertTrue(e.message!!.endsWith("Unsupported class file major version 61"))
        }
    }

    private inline fun <reified T> fake(vararg answers: Pair<String, Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answers.toMap()[method.name]
        } as T
}
