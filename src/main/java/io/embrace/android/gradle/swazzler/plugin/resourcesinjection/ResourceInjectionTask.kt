/*
 * Writes the Embrace build info into a generated resources directory. It does this by passing
 * ResourceInjector the output directory and an anonymous Configuration whose getters read this
 * task's properties. Only an IOException from the write is reported to Sentry and the build
 * reporter; it is then rethrown as a TaskException so the task fails.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.io.IOException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

@Suppress("UnstableApiUsage")
open class ResourceInjectionTask : GradleTask() {
    @OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    @Input
    val buildId: Property<String> = objects.property(String::class.java)

    @Input
    val appId: Property<String> = objects.property(String::class.java)

    @Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * This optional input may stay unset; the adapter below then returns null for it instead of
     * failing.
     */
    @Input
    @Optional
    val sdkConfig: Property<String> = objects.property(String::class.java)

    @Input
    val buildTypeName: Property<String> = objects.property(String::class.java)

    @Input
    @Optional
    val flavorName: Property<String> = objects.property(String::class.java)

    override fun onRun() {
        try {
            val injector = ResourceInjector()
            injector.writeBuildInfoFile(
                generatedEmbraceResourcesDirectory.asFile.get(),
                object : ResourceInjector.Configuration {
                    // Each getter reads its property only when the injector calls it. get() fails
                    // on an unset required property, while orNull gives null for the two optional
                    // ones.
                    override fun getAppId(): String = this@ResourceInjectionTask.appId.get()

                    override fun getNdkEnabled(): Boolean = this@ResourceInjectionTask.ndkEnabled.get()

                    override fun getSdkConfig(): String? = this@ResourceInjectionTask.sdkConfig.orNull

                    override fun getBuildTypeName(): String = this@ResourceInjectionTask.buildTypeName.get()

                    override fun getFlavorName(): String? = this@ResourceInjectionTask.flavorName.orNull

                    override fun getBuildId(): String = this@ResourceInjectionTask.buildId.get()
                }
            )
        } catch (ex: IOException) {
            // Both reports go out before the rethrow, so the cause is recorded even though the
            // task then fails; exceptions of other types bypass this block entirely.
            sentryLogger.get().sendException(ex)
            buildReporter.get().onException(ex)
            throw TaskException(
                "The build info file generation failed.",
                ex
            )
        }
    }

    companion object {
        const val NAME = "injectEmbraceResources"
    }
}
