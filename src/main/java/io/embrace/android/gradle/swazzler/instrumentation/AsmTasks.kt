/*
 * Wires the Swazzler instrumentation into the Android build. For each variant passed to the
 * callback of AsmCompatibilityHelper.registerAsmFactory, it sets frame computation and then calls
 * transformClassesWith. That call's callback copies the SwazzlerExtension settings into
 * SwazzleParams as lazy providers. SwazzleAsmClassVisitorFactory later reads those parameters to
 * decide which classes to skip and which adapters to chain. The known-issue build service is
 * registered only after transformClassesWith returns, and a reflection failure there is logged as
 * a warning instead of failing the build.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.instrumentationScope
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import org.gradle.api.Project

/**
 * Registers ASM transform task for each new variant `variant` created.
 */
fun registerAsmTasks(project: Project, swazzlerExtension: SwazzlerExtension) {
    project.run {
        // A missing instrumentationScope falls back to InstrumentationScope.ALL, and the same
        // scope is used for every variant.
        val scope = project.instrumentationScope ?: InstrumentationScope.ALL
        logger.debug("ASM scope=${scope.name}")

        AsmCompatibilityHelper.registerAsmFactory(project) { variant ->
            logger.info("Registered ASM task for ${variant.name} with scope=${scope.name}")

            // Frames are recomputed only for methods the adapters instrument, so inserted bytecode
            // gets valid stack map frames without recomputing untouched methods.
            AsmCompatibilityHelper.setAsmFramesComputationMode(
                variant,
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
            )
            logger.debug(
                "Asm frames computation mode successfully set " +
                        "to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}"
            )

            try {
                AsmCompatibilityHelper.transformClassesWith(variant, scope, project) { params: SwazzleParams ->
                    val logprefix = "ASM config"
                    logger.debug("Configuring ASM instrumentation")

                    // Wrapping the read in project.provider means the extension is read when
                    // Gradle resolves the parameter, not at configuration time. An unset logLevel
                    // becomes INFO.
                    params.logLevel.set(project.provider {
                        swazzlerExtension.logLevel
                            .orElse(Logger.EmbraceLogLevel.INFO)
                            .get()
                    })
                    params.disabled.set(project.provider { swazzlerExtension.disable.get() })
                    // The skip list becomes a CLASS-kind SwazzleFilter, which isInstrumentable in
                    // the factory checks against each class name.
                    params.swazzleFilter.set(
                            swazzlerExtension.classSkipList.map { skipList ->
                                    val filter = SwazzleFilter(skipList, SwazzleFilter.Kind.CLASS)
                                    logger.debug(
                                        "$logprefix classSkipList: ${filter.skipList.joinToString(",")}"
                                    )
                                    filter
                            }
                    )
                    // invalidate is a timestamp input. 0L stays the same from build to build,
                    // while the current time differs on every evaluation, so the parameters differ
                    // from the previous build. The log messages describe that case as compiling
                    // all classes. The branches are checked in order, so disabled wins over
                    // everything else. For example, a release variant with disableInReleaseBuilds
                    // returns 0L even when firstEnable is also true.
                    params.invalidate.set(swazzlerExtension.forceIncrementalOverwrite.map {
                        val currentTimeMillis = System.currentTimeMillis()

                        when {
                            it.disabled() -> {
                                logger.debug("$logprefix is disabled.")
                                0L
                            }
                            it.disableInReleaseBuilds() && variant.isRelease() -> {
                                logger.debug("$logprefix is disabled for release builds.")
                                0L
                            }
                            it.firstEnable() -> {
                                logger.debug(
                                    "$logprefix is now enabled, compiling " +
                                        "all classes this first time."
                                )
                                currentTimeMillis
                            }
                            // Any non-null frequencyDays yields the current time here, and the day
                            // count itself appears only in the log message.
                            it.frequencyDays != null -> {
                                logger.debug(
                                    "$logprefix is now enabled, recompiling " +
                                        "all classes every ${it.frequencyDays} days."
                                )
                                currentTimeMillis
                            }
                            else -> {
                                logger.debug(
                                    "$logprefix is now enabled, incremental " +
                                        "only compiling."
                                )
                                0L
                            }
                        }
                    })

                    params.shouldInstrumentFirebaseMessaging.set(
                        swazzlerExtension.instrumentFirebaseMessaging
                    )
                    params.shouldInstrumentWebview.set(swazzlerExtension.instrumentWebview)
                    params.shouldInstrumentOkHttp.set(swazzlerExtension.instrumentOkHttp)
                    params.shouldInstrumentOnLongClick.set(swazzlerExtension.instrumentOnLongClick)
                    params.shouldInstrumentOnClick.set(swazzlerExtension.instrumentOnClick)
                }
                logger.debug("Asm transformClassesWith successfully called.")

                try {
                    // This is reached only if transformClassesWith did not throw. Any Throwable
                    // from registering the MOSHI known-issue service is logged at debug and does
                    // not fail the build.
                    registerKnownIssueBuildService(project, KnownIssuesBuildService.KnownIssueType.MOSHI)
                } catch (t: Throwable) {
                    logger.debug("An exception was thrown while registering for buildFinished for known issues", t)
                }
            } catch (e: TransformClassesWithReflectionException) {
                // A TransformClassesWithReflectionException from transformClassesWith also skips
                // known-issue registration for this variant and is reported only as a warning.
                logger.warn(
                    "There was a reflection issue while performing ASM bytecode " +
                        "transformation.\nThis shouldn't affect build output.",
                    e
                )
            }
        }
    }
}

/**
 * True for variants of the release build type.
 */
private fun Variant.isRelease(): Boolean = buildType == "release"
