package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.buildreporter.NoopBuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.ProvidedBuildReporter
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.service.sentry.ProvidedSentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.lang.reflect.Proxy
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class NdkUploadTaskRegistrationTest {
    private val project = ProjectBuilder.builder().build()

    /** An AGP variant (and its build type) named [name], without flavors or native builds. */
    private fun <T> stand(type: Class<T>, name: String): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when {
                method.name == "getName" -> name
                method.name == "getFlavorName" -> ""
                method.name == "getExternalNativeBuildProviders" -> emptyList<Any>()
                method.returnType.isInterface -> stand(method.returnType, name)
                else -> null
            }
        }
    )

    @Test
    fun aNativeBuildTaskMakesTheVariantNativeAndRunsFirst() {
        val testCheckpoints = SetupTestCheckpoints()(project, project.layout.projectDirectory, false)
        project.extensions.create("sentry-logger", SentryLoggerExtension::class.java, project.objects)
            .sentryLogger.set(ProvidedSentryLogger(project.provider<SentryLogger> { null }))
        project.extensions.create("build-reporter", BuildReporterExtension::class.java, project.objects)
            .buildReporter.set(ProvidedBuildReporter(project.provider { NoopBuildReporter() }))
        val swazzler = project.extensions.create("swazzler", SwazzlerExtension::class.java, project)
        val internal = project.extensions.create("embrace-internal", EmbraceExtensionInternal::class.java)
        internal.variants = project.container(EmbraceExtensionInternal.VariantExtension::class.java)
        internal.ndkEnabled.set(true)
        internal.projectType.set(ProjectType.NATIVE)
        listOf("debug", "release").forEach { internal.variants.create(it).initialize(project.objects) }
        // Only the release variant has a native build.
        val externalNativeBuildRelease = project.tasks.register("externalNativeBuildRelease").get()

        val registration = NdkUploadTaskRegistration(
            project,
            testCheckpoints,
            NativeArchitectureFilesManager(
                project,
                swazzler,
                ObjFolderCompatibilityHelper(Logger.newLogger(ObjFolderCompatibilityHelper::class.java), project.providers)
            )
        )
        registration.execute(stand(ApplicationVariant::class.java, "debug"))
        registration.execute(stand(ApplicationVariant::class.java, "release"))

        val debugTask = project.tasks.getByName("ndkUploadTaskDebug") as NdkUploadTask
        val releaseTask = project.tasks.getByName("ndkUploadTaskRelease") as NdkUploadTask
        assertEquals(NdkUploadTask.NdkType.UNDEFINED, debugTask.ndkType.get())
        assertEquals(emptySet<Any>(), debugTask.mustRunAfter.getDependencies(debugTask))
        assertEquals(NdkUploadTask.NdkType.NATIVE, releaseTask.ndkType.get())
        assertEquals(setOf(externalNativeBuildRelease), releaseTask.mustRunAfter.getDependencies(releaseTask))
    }
}
