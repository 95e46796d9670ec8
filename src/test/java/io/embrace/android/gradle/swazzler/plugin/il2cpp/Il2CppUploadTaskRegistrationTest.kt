package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.lang.reflect.Proxy
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class Il2CppUploadTaskRegistrationTest {

    @Test
    fun withoutTheSwitchNothingFollowsTheNdkUpload() {
        val project = ProjectBuilder.builder().build()
        val ndkUploadTask = project.tasks.register("ndkUploadTaskRelease").get()
        val variant = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ApplicationVariant::class.java)) { _, method, _ ->
            if (method.name == "getName") "release" else null
        } as ApplicationVariant

        Il2CppUploadTaskRegistration(project, project.extensions.create("embrace-internal", EmbraceExtensionInternal::class.java))
            .execute(variant)

        assertEquals(emptySet<Any>(), ndkUploadTask.finalizedBy.getDependencies(ndkUploadTask))
        assertEquals(emptyList<String>(), project.tasks.names.filter { it.startsWith("il2cpp") })
    }
}
