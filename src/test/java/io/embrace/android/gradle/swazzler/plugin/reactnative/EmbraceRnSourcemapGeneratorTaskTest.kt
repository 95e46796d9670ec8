package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.di.DefaultDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.PostJsonParams
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmbraceRnSourcemapGeneratorTaskTest {
    private val project = ProjectBuilder.builder().build()
    private val uploads = mutableListOf<UploadFileParams>()
    private val task = project.tasks.register("rn", EmbraceRnSourcemapGeneratorTask::class.java).get().apply {
        appId.set("aBc12")
        apiToken.set("token")
        buildId.set("0F1E2D")
        sourceMapJsonFileProperty.set(project.file("build/out/sourcemap.json"))
        dependencyInjectionProvider.set(object : DefaultDependencyInjectionProvider() {
            override fun getNetworkService() = object : NetworkService {
                override fun postJson(params: PostJsonParams) = throw UnsupportedOperationException()
                override fun uploadFile(params: UploadFileParams): HttpCallResult {
                    uploads.add(params)
                    return HttpCallResult.Failure(500, "down")
                }
            }
        })
    }

    @Test
    fun joinsBundleAndSourceMapAndUploadsEvenIfServerFails() {
        task.bundleFileProperty.set(project.file("index.android.bundle").apply { writeText("var a=\"<1>\";") })
        task.sourceMapInputFileProperty.set(project.file("index.map").apply { writeText("{\"version\":3}") })
        task.onRun()

        val json = Gson().fromJson(project.file("build/out/sourcemap.json").readText(), Map::class.java)
        assertEquals(mapOf("bundle" to "var a=\"<1>\";", "sourcemap" to "{\"version\":3}"), json)
        val upload = uploads.single()
        assertEquals(EmbraceEndpoint.SOURCE_MAP, upload.endpoint)
        assertEquals(listOf("aBc12", "token", "0F1E2D", "sourcemap.json"),
            listOf(upload.appId, upload.apiToken, upload.buildId, upload.filename))
        assertEquals(project.file("build/out/sourcemap.json"), upload.file)
    }

    @Test
    fun missingSourceMapGeneratesNothing() {
        task.bundleFileProperty.set(project.file("index.android.bundle").apply { writeText("var a;") })
        task.onRun()
        assertFalse(project.file("build/out/sourcemap.json").exists())
        assertTrue(uploads.isEmpty())
    }
}
