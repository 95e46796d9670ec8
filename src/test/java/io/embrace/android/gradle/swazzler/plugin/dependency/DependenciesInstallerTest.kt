package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.artifacts.result.ResolvedComponentResult
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/**
 * Runs the SDK install on a ProjectBuilder project resolving from a local Maven repository of POMs.
 */
class DependenciesInstallerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val libraries = listOf(
        "com.squareup.okhttp3:okhttp:4.10.0",
        "com.google.firebase:firebase-messaging:23.0.0",
        "androidx.compose.ui:ui:1.2.0"
    )

    @Test
    fun `disabled injection adds nothing`() {
        val graph = resolve { it.disableDependencyInjection.set(true) }
        assertEquals(emptySet<String>(), graph.values.flatten().filter { it.startsWith("io.embrace") }.toSet())
    }

    @Test
    fun `disabled compose injection drops only compose`() {
        val graph = resolve { it.disableComposeDependencyInjection.set(true) }
        assertEquals(emptySet<String>(), graph.getValue("androidx.compose.ui:ui:1.2.0"))
        assertEquals(setOf("io.embrace:embrace-android-okhttp3:0.3.0"), graph.getValue("com.squareup.okhttp3:okhttp:4.10.0"))
    }

    @Test
    fun `declared core SDK keeps its version and sets the modules' version`() {
        val graph = resolve(declared = listOf("io.embrace:embrace-android-sdk:0.2.0"))
        assertEquals(setOf("io.embrace:embrace-android-sdk:0.2.0"), graph.getValue("root"))
        assertEquals(setOf("io.embrace:embrace-android-fcm:0.2.0"), graph.getValue("com.google.firebase:firebase-messaging:23.0.0"))
    }

    /**
     * Resolves runtimeClasspath and returns, per component, its Embrace dependencies.
     */
    private fun resolve(
        declared: List<String> = emptyList(),
        configure: (EmbraceExtensionInternal) -> Unit = {}
    ): Map<String, Set<String>> {
        val repo = writeRepository(tmp.newFolder("repo"))
        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("app")).build()
        project.pluginManager.apply("java")
        project.repositories.maven { it.setUrl(repo.toURI()) }
        val extension = project.extensions.create("embrace-internal", EmbraceExtensionInternal::class.java)
        extension.disableDependencyInjection.set(false)
        extension.disableComposeDependencyInjection.set(false)
        configure(extension)
        (libraries + declared).forEach { project.dependencies.add("implementation", it) }

        project.installDependencies()

        val root = project.configurations.getByName("runtimeClasspath").incoming.resolutionResult.root
        return root.allComponents().associate { component ->
            val name = if (component == root) "root" else component.moduleVersion.toString()
            name to component.dependencies.filterIsInstance<ResolvedDependencyResult>()
                .map { it.selected.moduleVersion.toString() }
                .filter { it.startsWith("io.embrace") }.toSet()
        }
    }

    private fun ResolvedComponentResult.allComponents(): Set<ResolvedComponentResult> =
        setOf(this) + dependencies.filterIsInstance<ResolvedDependencyResult>().flatMap { it.selected.allComponents() }

    private fun writeRepository(dir: File): File {
        val embrace = listOf("sdk", "okhttp3", "fcm", "compose").flatMap { m ->
            listOf("0.2.0", "0.3.0").map { "io.embrace:embrace-android-$m:$it" }
        }
        (libraries + embrace).forEach {
            val (group, name, version) = it.split(":")
            val folder = File(dir, "${group.replace('.', '/')}/$name/$version").apply { mkdirs() }
            File(folder, "$name-$version.pom").writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId>" +
                    "<artifactId>$name</artifactId><version>$version</version><packaging>pom</packaging></project>"
            )
        }
        return dir
    }
}
