/*
 * Picks between Gradle provider and property calls whose availability or behaviour differs across
 * versions. The choice comes from GradleVersion checks made on each call, or, for file providers,
 * from whether the method exists at runtime.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.Transformer
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.HasMultipleValues
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import java.io.File

internal object GradleCompatibilityHelper {
    private val logger: Logger<GradleCompatibilityHelper> = Logger.newLogger(GradleCompatibilityHelper::class.java)

    /**
     * The lower bound is inclusive and the upper exclusive: on 7.0 the provider is wrapped, while
     * on 6.4 or 7.4 it is returned unchanged.
     */
    fun <T> forUseAtConfigurationTime(provider: Provider<T>) =
        if (GradleVersion.isAtLeast(GradleVersion.GRADLE_6_5) && GradleVersion.isBelow(GradleVersion.GRADLE_7_4)) {
            logger.debug("Gradle version is between 6.5 and 7.4, we are forced to use provider.forUseAtConfigurationTime.")
            provider.forUseAtConfigurationTime()
        } else {
            logger.debug("Gradle version is below 6.5, or greater than 7.4. forUseAtConfigurationTime is either not needed or not supported")
            provider
        }

    fun isZipSupported() = GradleVersion.isAtLeast(GradleVersion.GRADLE_6_6)
    val isGradlePropertyAvailable get() = GradleVersion.isAtLeast(GradleVersion.GRADLE_6_2)
    /**
     * Below 8.0 the value goes in through addAll with a one-element list instead of add; both
     * paths add the same single element.
     */
    fun <T> add(self: HasMultipleValues<T>, provider: Provider<out T>) {
        if (isGradleAffectedByIssue22331()) {
            self.addAll(provider.map { listOf(it) })
        } else {
            self.add(provider)
        }
    }

    /**
     * Below 6.2 mapping goes through flatMap and a new provider instead of map. On either path, a
     * null from the transformer leaves the result without a value.
     */
    fun <S : Any, T> map(provider: Provider<T>, providerFactory: ProviderFactory, transformer: Transformer<out S?, in T>): Provider<S> {
        return if (isGradleAffectedByIssue7902()) {
            provider.flatMap {
                providerFactory.provider {
                    transformer.transform(it)
                }
            }
        } else {
            provider.map(transformer)
        }
    }

    private fun isGradleAffectedByIssue22331(): Boolean =
        GradleVersion.isBelow(GradleVersion.GRADLE_8_0)

    private fun isGradleAffectedByIssue7902(): Boolean =
        GradleVersion.isBelow(GradleVersion.GRADLE_6_2)

    /**
     * When the running Gradle lacks fileProvider, the call throws NoSuchMethodError and a
     * convention is set instead. A convention still yields to any value set explicitly later.
     */
    fun RegularFileProperty.fileProvider(
        projectLayout: ProjectLayout,
        fileProvider: Provider<File>
    ): RegularFileProperty {
        try {
            return this.fileProvider(fileProvider)
        } catch (e: NoSuchMethodError) {
            // Older versions of Gradle:
            return convention(projectLayout.file(fileProvider))
        }
    }
}
