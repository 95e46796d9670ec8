/*
 * Turns an application variant into a lazily read VariantConfiguration. buildProvider only records
 * the variant's name, its version and an ordered list of candidate file paths as ValueSource
 * parameters. Gradle later calls obtain, which picks the first file that exists and parses it with
 * a Gson instance set up with VariantConfigurationDeserializer. Nothing is read while the provider
 * is being built, so a missing file shows up only when the value is queried.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import com.google.gson.GsonBuilder
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfigurationDeserializer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

private const val CONFIG_FILE_NAME = "embrace-config.json"

/**
 * Builds a variant's [VariantConfiguration] through a Gradle [ValueSource], so Gradle tracks the
 * config file it was read from.
 */
class VariantConfigurationBuilderForValueSource(
    private val projectDirectory: Directory,
    private val providerFactory: ProviderFactory
) : VariantConfigurationBuilder() {

    /**
     * The candidates are the variant's source-set folders under src/, most specific first: AGP
     * lists the source sets from main up to the variant's own.
     */
    override fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration> =
        providerFactory.of(VariantConfigurationValueSource::class.java) {
            // The name and version are not read from the file. They are passed to the deserializer
            // in obtain. A null versionName leaves the property unset, which is why obtain reads
            // it with orNull.
            it.parameters.variantName.set(variant.name)
            it.parameters.variantVersion.set(variant.versionName)
            // Example: for source sets main then debug, the list becomes
            // src/debug/embrace-config.json followed by src/main/embrace-config.json.
            it.parameters.configFiles.set(
                variant.sourceSets.reversed().map { sourceSet ->
                    projectDirectory.file("src/${sourceSet.name}/$CONFIG_FILE_NAME")
                }
            )
        }

    /**
     * Reads the first of the candidate files that exists; without one it has no value.
     */
    abstract class VariantConfigurationValueSource :
        ValueSource<VariantConfiguration, VariantConfigurationValueSource.Params> {

        interface Params : ValueSourceParameters {
            val variantName: Property<String>
            val variantVersion: Property<String>
            val configFiles: ListProperty<RegularFile>
        }

        private val logger = Logger.newLogger(VariantConfigurationValueSource::class.java)

        override fun obtain(): VariantConfiguration? {
            val variantName = parameters.variantName.get()
            // Candidates are checked in list order and only the first existing file is parsed.
            // Nothing is merged, so a file in a more specific folder hides main's file completely.
            val configFile = parameters.configFiles.get().map { it.asFile }.firstOrNull { it.exists() }
            if (configFile == null) {
                logger.debug("No $CONFIG_FILE_NAME found for variant=$variantName")
                // Returning null leaves the provider without a value, so callers must use orNull
                // or isPresent rather than get.
                return null
            }
            logger.debug("Reading $configFile for variant=$variantName")
            // A new Gson is built on each call so the deserializer receives this variant's name
            // and version along with the JSON.
            val gson = GsonBuilder()
                .registerTypeAdapter(
                    VariantConfiguration::class.java,
                    VariantConfigurationDeserializer(logger, variantName, parameters.variantVersion.orNull)
                )
                .create()
            // The file is read as UTF-8, and use closes the reader even when parsing throws. A
            // parse error propagates out of obtain instead of becoming null.
            return configFile.reader().use { gson.fromJson(it, VariantConfiguration::class.java) }
        }
    }
}
