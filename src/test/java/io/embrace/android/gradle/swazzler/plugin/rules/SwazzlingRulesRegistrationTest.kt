package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import java.io.File
import java.lang.reflect.Proxy
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SwazzlingRulesRegistrationTest {
    private val project = ProjectBuilder.builder().build()

    /** An AGP variant "debug" without flavors. */
    private fun <T> stand(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when {
                method.name == "getName" -> "debug"
                method.name == "getFlavorName" -> ""
                method.returnType.isInterface -> stand(method.returnType)
                else -> null
            }
        }
    )

    private fun dependencies(task: Task, finalizers: Boolean): Set<String> =
        (if (finalizers) task.finalizedBy else task.taskDependencies).getDependencies(task).map { it.name }.toSet()

    @Test
    fun rulesTasksAreWiredAndWriteThenCleanTheRulesFile() {
        SetupTestCheckpoints()(project, project.layout.projectDirectory, false)
        listOf("clean", "preBuild", "assembleDebug", "transformClassesWithSwazzleForDebug").forEach { project.tasks.register(it) }
        val manager = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))
        SwazzlingRulesRegistration(project, manager).execute(stand(ApplicationVariant::class.java))

        val projectClean = project.tasks.getByName("cleanEmbraceProjectForDebug") as EmbraceProjectCleanTask
        val cleaner = project.tasks.getByName("cleanEmbraceSwazzlingRulesForDebug") as SwazzlingRulesCleanerTask
        val generator = project.tasks.getByName("generateEmbraceSwazzlingRulesForDebug") as SwazzlingRulesGeneratorTask
        assertEquals(setOf("clean"), dependencies(projectClean, false))
        assertEquals(setOf("preBuild", cleaner.name), dependencies(projectClean, true))
        assertEquals(setOf("transformClassesWithSwazzleForDebug"), dependencies(cleaner, true))
        assertEquals(setOf(projectClean.name, cleaner.name, "assembleDebug"), dependencies(generator, false))

        val rulesFile = File(project.projectDir, SwazzlerRulesFileStorage.RULES_FILE_NAME)
        manager.addUnswazzledClass("plain.jar", "Plain.class")
        generator.onRun()
        assertTrue(SmartSwazzlingManager(SwazzlerRulesFileStorage(project)).shouldSkipJar("plain.jar"))
        cleaner.onRun()
        assertFalse(rulesFile.exists())
        generator.onRun()
        assertFalse(SmartSwazzlingManager(SwazzlerRulesFileStorage(project)).shouldSkipJar("plain.jar"))
        projectClean.onRun()
        assertFalse(rulesFile.exists())
    }
}
