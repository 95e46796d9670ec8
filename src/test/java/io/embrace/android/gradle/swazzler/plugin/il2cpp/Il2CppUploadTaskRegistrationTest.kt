package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.setGradleProperties
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import java.lang.reflect.Proxy
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class Il2CppUploadTaskRegistrationTest {
    private val project = ProjectBuilder.builder().build()
    private val ndkUploadTask = project.tasks.register("ndkUploadTaskRelease")

    /** An AGP variant "release" without flavors. */
    private fun <T> stand(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when {
                method.name == "getName" -> "release"
                method.name == "getFlavorName" -> ""
                method.returnType.isInterface -> stand(method.returnType)
                else -> null
            }
        }
    )

    /** Registers for "release" with the switch at [enabled]; returns the finalizers of ndkUploadTaskRelease. */
    private fun register(enabled: String): Set<Any> {
        setGradleProperties(project, mapOf("embrace.uploadIl2CppMappingFiles" to enabled))
        SetupTestCheckpoints()(project, project.layout.projectDirectory, false)
        val internal = project.extensions.create("embrace-internal", EmbraceExtensionInternal::class.java)
        internal.variants = project.container(EmbraceExtensionInternal.VariantExtension::class.java)
        internal.variants.create("release").initialize(project.objects)
        Il2CppUploadTaskRegistration(project, internal).execute(stand(ApplicationVariant::class.java))
        return ndkUploadTask.get().finalizedBy.getDependencies(ndkUploadTask.get())
    }

    @Test
    fun switchOnUploadsBothMappingFilesAfterTheNdkUpload() {
        val uploads = register("true").map { it as CompressedFileUploadTask }
        assertEquals(setOf("LineNumberMappings.json", "MethodMap.tsv"), uploads.map { it.filename.get() }.toSet())
        assertEquals(setOf(EmbraceEndpoint.IL2CPP), uploads.map { it.endpoint.get() }.toSet())
        assertEquals(
            project.file("build/outputs/embrace/il2cpp/compressed/release/MethodMap.tsv"),
            uploads.single { it.filename.get() == "MethodMap.tsv" }.uploadFile.get().asFile
        )
    }

    @Test
    fun switchOffRegistersNothing() {
        assertEquals(emptySet<Any>(), register("false"))
        assertEquals(listOf("ndkUploadTaskRelease"), project.tasks.names.filter { it.startsWith("il2cpp") || it.startsWith("ndk") })
    }
}
