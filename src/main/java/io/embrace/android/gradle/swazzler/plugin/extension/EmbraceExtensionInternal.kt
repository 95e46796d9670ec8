/*
 * Holds the values the plugin resolves, as lazy Gradle properties. Project-wide values sit on the
 * extension itself; per-variant values sit on VariantExtension entries in the variants container.
 * All properties start without a value. The mapping actions set them, often from providers, and
 * the task registrations wire them into task inputs, so a value is only read when a task needs it.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.ProjectType
import javax.inject.Inject
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * The `embrace-internal` extension: what the plugin resolved for the project and, in [variants],
 * for each variant. The task registrations read it; the *ToEmbraceExtensionInternal actions fill
 * it.
 */
abstract class EmbraceExtensionInternal @Inject constructor(objectFactory: ObjectFactory) {

    /**
     * Assigned right after the extension is created.
     */
    lateinit var variants: NamedDomainObjectContainer<VariantExtension>

    /**
     * Every variant's configuration mapping sets this one shared property, so the mapping that
     * runs last wins.
     */
    val apiToken: Property<String> = objectFactory.property(String::class.java)

    val symbolStoreHostUrl: Property<String> = objectFactory.property(String::class.java)

    val ndkEnabled: Property<Boolean> = objectFactory.property(Boolean::class.java)

    val projectType: Property<ProjectType> = objectFactory.property(ProjectType::class.java)

    val unitySymbolsDir: DirectoryProperty = objectFactory.directoryProperty()

    val disableDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)

    val disableComposeDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)

    /**
     * One variant's values. The properties exist once [initialize] has run.
     */
    open class VariantExtension @Inject constructor(val name: String) {
        // These are lateinit rather than created up front, so reading any of them before
        // initialize has run throws UninitializedPropertyAccessException.
        lateinit var appId: Property<String>
        lateinit var sdkConfig: Property<String>
        lateinit var buildId: Property<String>
        lateinit var flavorName: Property<String>
        lateinit var buildTypeName: Property<String>
        lateinit var embraceBuildGeneratedResourcesPath: DirectoryProperty
        lateinit var sentryVariantData: Property<SentryVariantData>

        // Gives each field a fresh property with no value; this must run before any mapping action
        // sets a value on the variant.
        fun initialize(objectFactory: ObjectFactory) {
            appId = objectFactory.property(String::class.java)
            sdkConfig = objectFactory.property(String::class.java)
            buildId = objectFactory.property(String::class.java)
            flavorName = objectFactory.property(String::class.java)
            buildTypeName = objectFactory.property(String::class.java)
            embraceBuildGeneratedResourcesPath = objectFactory.directoryProperty()
            sentryVariantData = objectFactory.property(SentryVariantData::class.java)
        }
    }
}
