/*
 * Gradle extension with an initially empty property through which a ProvidedBuildReporter can be
 * supplied.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

public open class BuildReporterExtension(objectFactory: ObjectFactory) {

    public val buildReporter: Property<ProvidedBuildReporter> = objectFactory
        .property(
            ProvidedBuildReporter::class.java
        )
}
