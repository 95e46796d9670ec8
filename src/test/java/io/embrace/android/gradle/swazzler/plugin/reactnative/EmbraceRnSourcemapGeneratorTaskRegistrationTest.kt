/*
 * Runs EmbraceRnSourcemapGeneratorTaskRegistration for a proxy "release" application variant in a
 * bare project, then reads the dependencies of copyReleaseBundledJs to find the registered
 * sourcemap task. The tests check that a bundle in the React assets folder is not picked up
 * without a React property, that the Embrace sourcemap wins over the React Native one, and that
 * turning off the bundle retriever adds no dependency.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import java.lang.reflect.Proxy
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmbraceRnSourcemapGeneratorTaskRegistrationTest {
    private val project = ProjectBuilder.builder().build()
    private val swazzler = project.extensions.create("swazzler", SwazzlerExtension::class.java, project)
    /**
     * Registered up front because the registered task is found through this task's dependencies.
     */
    private val copyTask = project.tasks.register("copyReleaseBundledJs")

    /** An AGP variant "release" without flavors; other members answer null or false. */
    private fun <T> stand(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when {
                // Both the name and dir name answer "release", matching the tasks and folders the
                // tests create.
                method.name == "getName" || method.name == "getDirName" -> "release"
                method.name == "getFlavorName" -> ""
                // Primitive booleans must get false, since a proxy returning null for a primitive
                // return type fails on unboxing.
                method.returnType == Boolean::class.javaPrimitiveType -> false
                // Interface results get another proxy, recursively, so chained calls on the
                // variant avoid null; other object types get null.
                method.returnType.isInterface -> stand(method.returnType)
                else -> null
            }
        }
    )

    /** Registers for "release" and returns what `copyReleaseBundledJs` then depends on. */
    private fun register(): Set<Task> {
        // Checkpoints are set up disabled, as the registration expects them to exist.
        SetupTestCheckpoints()(project, project.layout.projectDirectory, false)
        val internal = project.extensions.create("embrace-internal", EmbraceExtensionInternal::class.java)
        internal.variants = project.container(EmbraceExtensionInternal.VariantExtension::class.java)
        // A "release" variant entry must exist in the internal extension before registration.
        internal.variants.create("release").initialize(project.objects)
        project.tasks.register("packageRelease")
        EmbraceRnSourcemapGeneratorTaskRegistration(project, swazzler, internal)
            .execute(stand(ApplicationVariant::class.java))
        // The tests call single() on this set, so exactly one dependency, the sourcemap task, is
        // expected when the retriever is on.
        return copyTask.get().taskDependencies.getDependencies(copyTask.get())
    }

    @Test
    fun withoutReactPropertyTheTaskFindsNoBundle() {
        project.file("build/generated/assets/react/release/index.android.bundle").apply { parentFile.mkdirs(); writeText("x") }
        // The copy task's input folder holds a bundle, yet the assertion expects the bundle
        // property to stay unset.
        copyTask.configure { it.inputs.dir("build/generated/assets/react/release") }
        assertFalse((register().single() as EmbraceRnSourcemapGeneratorTask).bundleFileProperty.isPresent)
    }

    @Test
    fun embraceSourceMapIsPreferredOverReactNativeOne() {
        val embraceMap = project.file("build/generated/sourcemaps/embrace/index.android.bundle.map").apply { parentFile.mkdirs(); writeText("{}") }
        project.file("build/generated/sourcemaps/react/release/index.android.bundle.map").apply { parentFile.mkdirs(); writeText("{}") }

        val task = register().single() as EmbraceRnSourcemapGeneratorTask
        // Both maps exist; the one under sourcemaps/embrace must be chosen.
        assertEquals(embraceMap, task.sourceMapInputFileProperty.asFile.get())
    }

    @Test
    fun disabledRetrieverAddsNoTask() {
        swazzler.disableRNBundleRetriever.set(true)
        assertTrue(register().isEmpty())
    }
}
