package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.ForceIncrementalOverwrite
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * The `swazzler { }` block of the user's build script. Every property has a convention, except
 * [logLevel], whose readers supply their own default.
 */
open class SwazzlerExtension @Inject constructor(project: Project) {

    /**
     * The project's ObjectFactory; every property below is created from it.
     */
    private val objects = project.objects

    /**
     * Log level of the ASM instrumentation.
     */
    val logLevel: Property<Logger.EmbraceLogLevel> = objects.property(Logger.EmbraceLogLevel::class.java)

    /**
     * Turns off instrumentation for every class.
     */
    val disable: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * Regexes of jars the legacy Transform leaves untouched.
     */
    val jarSkipList: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())

    /**
     * Regexes of classes left untouched.
     */
    val classSkipList: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())

    /**
     * Encodes the names of the files the legacy Transform extracts from jars.
     */
    val encodeExtractedFileNames: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * Folder holding the native symbols to upload instead of the build's own output; empty when
     * unset.
     */
    val customSymbolsDirectory: Property<String> = objects.property(String::class.java).convention("")

    /**
     * Like the flags below, this is a plain on/off switch that the build script can override.
     */
    val disableRNBundleRetriever: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * Stops the plugin from adding the SDK and its modules to the app's dependencies.
     */
    val disableDependencyInjection: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    val disableComposeDependencyInjection: Property<Boolean> =
        objects.property(Boolean::class.java).convention(false)

    /**
     * The instrument* flags default to true, so each hook stays on unless the build script turns
     * it off.
     */
    val instrumentOnClick: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentOnLongClick: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentWebview: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentOkHttp: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    val instrumentFirebaseMessaging: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    /**
     * When classes that did not change are swazzled again; off by default.
     */
    val forceIncrementalOverwrite: Property<ForceIncrementalOverwrite> =
        objects.property(ForceIncrementalOverwrite::class.java).convention(ForceIncrementalOverwrite())

    /**
     * Null until the build script calls variantFilter; a later call replaces the earlier action.
     */
    private var variantFilter: Action<VariantFilter>? = null

    /**
     * Sets the action that decides, per variant, whether the variant is swazzled.
     */
    fun variantFilter(action: Action<VariantFilter>) {
        variantFilter = action
    }

    /**
     * True when the [variantFilter] action turned swazzling off for the variant; without an action
     * every variant is swazzled.
     */
    fun isSwazzlingDisabled(variantName: String): Boolean {
        // Each check builds a fresh filter that starts enabled and runs the action again. The
        // action therefore only needs to turn swazzling off.
        val filter = VariantFilter(variantName)
        variantFilter?.execute(filter)
        return !filter.swazzlingEnabled
    }

    /**
     * What the [variantFilter] action sees of a variant.
     */
    class VariantFilter(val name: String) {
        /**
         * Defaults to true, so a variant the action leaves alone is swazzled.
         */
        var swazzlingEnabled: Boolean = true
    }
}
