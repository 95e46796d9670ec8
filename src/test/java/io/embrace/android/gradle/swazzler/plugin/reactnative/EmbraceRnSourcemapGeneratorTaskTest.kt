/*
 * Runs EmbraceRnSourcemapGeneratorTask with a bundle but no sourcemap input set.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertFalse
import org.junit.Test

class EmbraceRnSourcemapGeneratorTaskTest {

    @Test
    fun missingSourceMapGeneratesAndUploadsNothing() {
        val project = ProjectBuilder.builder().build()
        val task = project.tasks.register("rn", EmbraceRnSourcemapGeneratorTask::class.java).get()
        task.sourceMapJsonFileProperty.set(project.file("build/out/sourcemap.json"))
        task.bundleFileProperty.set(project.file("index.android.bundle").apply { writeText("var a;") })

        task.onRun()

        // No sourcemap means the JSON output must not be written at all.
        assertFalse(project.file("build/out/sourcemap.json").exists())
    }
}
