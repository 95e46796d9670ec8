package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.embrace.android.gradle.swazzler.di.DefaultDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NdkUploadTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** "arch/file" -> id of the symbols the fake server holds, and the uploads it received. */
    private val held = mutableMapOf<String, String>()
    private val uploads = mutableListOf<String>()
    private var handshakeStatus = 200

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/ndk-handshake") { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader(), NdkUploadHandshakeRequest::class.java)
            val missing = request.archSymbols!!.mapValues { (arch, files) ->
                files.filter { (name, id) -> held["$arch/$name"] != id }.keys.toList()
            }.filterValues { it.isNotEmpty() }
            answer(exchange, handshakeStatus, Gson().toJson(NdkUploadHandshakeResponse(missing)))
        }
        createContext("/ndk") { exchange ->
            val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
            fun field(name: String) =
                Regex("name=\"$name\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").find(body)!!.groupValues[1]
            val key = field("arch") + "/" + Regex("filename=\"([^\"]+)\"").find(body)!!.groupValues[1]
            held[key] = field("id")
            uploads += key
            answer(exchange, 200, "{}")
        }
        start()
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        exchange.sendResponseHeaders(status, body.length.toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }

    @After
    fun tearDown() = server.stop(0)

    private fun symbol(path: String) = File(tmp.root, "symbols/$path").apply {
        parentFile.mkdirs()
        writeText("content of $path")
    }

    private fun task(): NdkUploadTask {
        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("project")).build()
        return project.tasks.create("ndkUploadTaskRelease", NdkUploadTask::class.java).apply {
            dependencyInjectionProvider.set(DefaultDependencyInjectionProvider())
            variantInfo.set(AndroidCompactedVariantData("release", "", "release"))
            appId.set("abcde")
            apiToken.set("token")
            urlSymbolUpload.set("http://127.0.0.1:${server.address.port}")
            ndkType.set(NdkUploadTask.NdkType.NATIVE)
            setArchitectureFilesForNative(project.files(File(tmp.root, "symbols").listFiles()))
            generatedEmbraceResourcesDirectory.set(project.file("build/res"))
            deobfuscatedFilesDirPath.set(project.file("build/mapping/release"))
        }
    }

    @Test
    fun onlyTheFilesTheServerAsksForAreCompressedAndUploaded() {
        val heldFile = symbol("arm64-v8a/liba.so")
        symbol("arm64-v8a/libb.so")
        symbol("x86_64/liba.so")
        symbol("x86_64/readme.txt")
        held["arm64-v8a/liba.so"] = NdkUploadHandshake(Gson()).computeId(heldFile)
        val task = task()

        task.onRun()
        assertEquals(listOf("arm64-v8a/libb.so", "x86_64/liba.so"), uploads)
        val mappingDir = task.deobfuscatedFilesDirPath.get().asFile
        assertTrue(File(mappingDir, "arm64-v8a/libb.so").isFile)
        assertTrue(File(mappingDir, "x86_64/liba.so").isFile)
        assertFalse(File(mappingDir, "arm64-v8a/liba.so").exists())

        val resource = File(task.generatedEmbraceResourcesDirectory.get().asFile, "values/emb_ndk_symbols.xml").readText()
        val encoded = Regex("<string name=\"emb_ndk_symbols\"[^>]*>([^<]+)</string>").find(resource)!!.groupValues[1]
        val symbols = Gson().fromJson(String(Base64.getDecoder().decode(encoded)), Map::class.java)
        assertEquals(held, symbols.flatMap { (arch, files) -> (files as Map<*, *>).map { (name, id) -> "$arch/$name" to id } }.toMap())

        task.onRun()
        assertEquals(2, uploads.size)
    }

    @Test
    fun forbiddenHandshakeFailsTheTask() {
        symbol("arm64-v8a/liba.so")
        handshakeStatus = 403
        assertThrows(TaskException::class.java) { task().onRun() }
        assertTrue(uploads.isEmpty())
    }
}
