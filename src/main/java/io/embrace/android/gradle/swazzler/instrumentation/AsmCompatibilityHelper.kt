/*
 * Routes the plugin's ASM instrumentation setup to the code path that matches the AGP version
 * found at runtime. Each public method checks AgpVersion and delegates to one of three private
 * holders. Agp4_2_2 calls the Variant and AndroidComponentsExtension APIs directly, Agp8_0_0
 * reaches the variant's instrumentation object through reflection, and Agp7_1_0 registers the
 * variant callback purely through reflection. shouldUseASM separately decides from the version and
 * a project property whether the ASM transform API is chosen. The holders keep no state of their
 * own and share only the logger.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.useAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import java.lang.reflect.Method
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Keeps ASM instrumentation working across the supported AGP versions, reaching the newer
 * APIs through reflection where they can't be referenced directly.
 */
internal object AsmCompatibilityHelper {

    private val logger = Logger.newLogger(AsmCompatibilityHelper::class.java)

    /**
     * AGP 8.0.0 and newer take the reflective path, and anything lower calls
     * Variant.setAsmFramesComputationMode directly. Reflection exceptions from the newer path are
     * not caught here and reach the caller.
     */
    fun setAsmFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
        logger.debug("About to setAsmFramesComputationMode")
        if (isInstrumentationAvailable()) {
            logger.debug("Gradle instrumentation is available")
            Agp8_0_0.setAsmFramesComputationMode(variant, framesComputationMode)
        } else {
            logger.debug("Gradle instrumentation is not available")
            Agp4_2_2.setAsmFramesComputationMode(variant, framesComputationMode)
        }
        logger.debug("AsmFramesComputationMode successfully set")
    }

    /**
     * Uses the same version split as setAsmFramesComputationMode. project is passed only to the
     * 8.0.0 path, which uses it for logging and for the warning it logs before throwing when the
     * reflective method can't be found.
     */
    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        instrumentationConfiguration: Function1<in SwazzleParams, Unit>
    ) {
        logger.debug("About to transformClassesWith")
        if (isInstrumentationAvailable()) {
            logger.debug("Gradle instrumentation is available")
            Agp8_0_0.transformClassesWith(variant, scope, project, instrumentationConfiguration)
        } else {
            logger.debug("Gradle instrumentation is not available")
            Agp4_2_2.transformClassesWith(variant, scope, instrumentationConfiguration)
        }
        logger.debug("transformClassesWith successfully called")
    }

    /**
     * Uses a different threshold from the two methods above: 7.1.0, not 8.0.0. For example, AGP
     * 7.4 takes the reflective Agp7_1_0 route here, yet still uses the direct Agp4_2_2 calls for
     * frames mode and transforms.
     */
    fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
        logger.debug("About to registerAsmFactory")
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_1_0)) {
            logger.debug("It is at least agp 7.1.0")
            Agp7_1_0.registerAsmFactory(project, asmCallback)
        } else {
            logger.debug("agp is lower than 7.1.0")
            Agp4_2_2.registerAsmFactory(project, asmCallback)
        }
        logger.debug("registerAsmFactory successfully called")
    }

    /**
     * AGP 8.0.0 or newer always returns true, logging an info note when the property is off. Below
     * 8.0.0 with the property on, the result is true from 4.2.2 up and false, with a warning,
     * below 4.2.2. With the property off, the result is false. For example, AGP 7.2 with the
     * property off returns false, and AGP 4.1 with it on also returns false.
     */
    fun shouldUseASM(project: Project): Boolean {
        val useAsmTransformApi = project.useAsmTransformApi

        if (AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)) {
            logger.debug("It is at least agp 8.0.0")
            if (!useAsmTransformApi) {
                project.logger.info(
                    "Will use ASM transform api, even though embrace.useAsmTransformApi " +
                        "hasn't been set to true, because runtime version of AGP has removed " +
                        "previous transform api from its library."
                )
            }
            return true
        }

        if (useAsmTransformApi) {
            logger.debug("Either property=embrace.useAsmTransformApi is true or it's not present and defaulted to true")
            if (!AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2)) {
                project.logger.warn(
                    "Will not use ASM transform api, because runtime AGP version must be " +
                        "at least 4.2.2. Will fall back to old transform api."
                )
                return false
            }
            return true
        }

        logger.debug("property=embrace.useAsmTransformApi is false")
        return false
    }

    /**
     * This is the same 8.0.0 check that shouldUseASM uses, so on these versions the forced ASM
     * decision and the reflective instrumentation path switch together.
     */
    private fun isInstrumentationAvailable(): Boolean = AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)

    /**
     * Each member is looked up by name at runtime. A missing or renamed AGP method therefore shows
     * up as a reflection exception, or for transformClassesWith as
     * TransformClassesWithReflectionException, rather than at compile time.
     */
    private object Agp8_0_0 {
        private const val SET_FRAMES_COMP_MODE_METHOD_NAME = "setAsmFramesComputationMode"
        private const val TRANSFORM_CLASSES_WITH_METHOD_NAME = "transformClassesWith"
        private const val GET_INSTRUMENTATION_METHOD_NAME = "getInstrumentation"

        fun setAsmFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
            logger.debug("Setting FramesComputationMode=${framesComputationMode.name} for agp >= 8.0.0")
            val instrumentationInstance = getInstrumentationInstance(variant)
            logger.debug("Successfully obtained instrumentationInstance")
            // getMethod needs a public method whose single parameter is exactly
            // FramesComputationMode, or it throws NoSuchMethodException. The lookup is done on the
            // runtime class of the instrumentation object.
            val asmFramesComputationModeMethod =
                instrumentationInstance.javaClass.getMethod(
                    SET_FRAMES_COMP_MODE_METHOD_NAME,
                    FramesComputationMode::class.java
                )
            logger.debug("Successfully got method asmFramesComputationMode")
            asmFramesComputationModeMethod.invoke(instrumentationInstance, framesComputationMode)
            logger.debug("Successfully set frames computation mode")
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            project: Project,
            instrumentationConfiguration: Function1<in SwazzleParams, Unit>
        ) {
            val instrumentationInstance = getInstrumentationInstance(variant)
            logger.debug("Successfully obtained instrumentationInstance")
            // Method's invoke is called through the Kotlin invoke operator. The instrumentation
            // object is the receiver, and the factory class, scope and configuration lambda are
            // the arguments. The let block ends in a log call that returns Unit, never null, so
            // the elvis branch runs only when no method was found.
            getTransformClassesWithMethod(instrumentationInstance)?.let { transformClassesWithMethod ->
                transformClassesWithMethod(
                    instrumentationInstance,
                    SwazzleAsmClassVisitorFactory::class.java,
                    scope,
                    instrumentationConfiguration
                )
                project.logger.debug(
                    "Successfully called transformClassesWith method through reflection for agp >= 8.0.0"
                )
            } ?: {
                // The lambda after the elvis is invoked at once, so this branch can log a warning
                // and then throw. The exception propagates to the caller of transformClassesWith.
                val errorMessage =
                    "$TRANSFORM_CLASSES_WITH_METHOD_NAME method was not found by reflection. Variant=${variant.name} will not be swazzled!"
                project.logger.warn(errorMessage)
                throw TransformClassesWithReflectionException(errorMessage)
            }()
        }

        // Matches by name only and returns the first public method with that name. When none is
        // found, the lambda after the elvis logs the miss and yields null.
        private fun getTransformClassesWithMethod(instrumentationInstance: Any): Method? =
            instrumentationInstance.javaClass.methods.firstOrNull { it.name == TRANSFORM_CLASSES_WITH_METHOD_NAME }
                ?.also {
                    logger.debug("Successfully obtained transformClassesWithMethod")
                } ?: {
                logger.debug("Failed to obtain transformClassesWithMethod")
                null
            }()

        // Calls the no-argument getInstrumentation on the variant's runtime class. If that method
        // is absent, getMethod throws NoSuchMethodException, which nothing here catches.
        private fun getInstrumentationInstance(variant: Variant): Any =
            variant::class.java.getMethod(GET_INSTRUMENTATION_METHOD_NAME).invoke(variant)
    }

    /**
     * Provides isolation for all references from [AndroidComponentsExtension] that restrict
     * scope of these features from gradle versions lower than 4.2.2.
     */
    private object Agp4_2_2 {
        /**
         * These are direct calls on Variant, so unlike Agp8_0_0 there is no lookup step and no
         * null case to handle.
         */
        fun setAsmFramesComputationMode(
            variant: Variant,
            framesComputationMode: FramesComputationMode
        ) {
            variant.setAsmFramesComputationMode(framesComputationMode)
            logger.debug(
                "Successfully set FramesComputationMode=${framesComputationMode.name} for agp >= 4.2.2 and variant=${variant.name}"
            )
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            instrumentationConfiguration: Function1<in SwazzleParams, Unit>
        ) {
            variant.transformClassesWith(
                SwazzleAsmClassVisitorFactory::class.java,
                scope,
                instrumentationConfiguration
            )
            logger.debug(
                "Successfully transformClassesWith for agp >= 4.2.2 and variant=${variant.name}"
            )
        }

        /**
         * Calls onVariants with only a lambda, relying on that method's default selector, and
         * forwards each variant it receives to the callback.
         */
        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            project.extensions
                .getByType(AndroidComponentsExtension::class.java)
                .onVariants { variant: Variant -> asmCallback.execute(variant) }
        }
    }

    /**
     * Registers the asm callback on the Variant API's AndroidComponentsExtension purely
     * through reflection, so none of those classes are referenced directly.
     */
    private object Agp7_1_0 {
        /**
         * Both classes are named by fully qualified string, so they are loaded only when this path
         * runs. They live in com.android.build.api.variant, not in the extension package imported
         * at the top of the file.
         */
        private const val VARIANT_SELECTOR_FULL_CLASS_NAME =
            "com.android.build.api.variant.VariantSelector"
        private const val ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME =
            "com.android.build.api.variant.AndroidComponentsExtension"

        private const val ON_VARIANTS_METHOD_NAME = "onVariants"
        private const val SELECTOR_METHOD_NAME = "selector"
        private const val ALL_METHOD_NAME = "all"

        fun registerAsmFactory(
            project: Project,
            asmCallback: Action<Variant>
        ) {
            project.logger.debug(
                "Will try to register for asm factory through reflection for agp >= 7.1.0"
            )

            // Class.forName throws ClassNotFoundException if either class is missing from the
            // runtime classpath, and that stops the registration.
            val variantSelectorClass =
                Class.forName(VARIANT_SELECTOR_FULL_CLASS_NAME)
            val androidComponentClass =
                Class.forName(ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME)

            // Looks up the two-argument onVariants(VariantSelector, Action) overload, so the
            // callback is passed as a Gradle Action rather than a Kotlin lambda.
            val onVariantsMethod =
                androidComponentClass.getMethod(
                    ON_VARIANTS_METHOD_NAME,
                    variantSelectorClass,
                    Action::class.java
                )

            val selectorMethod = androidComponentClass.getMethod(SELECTOR_METHOD_NAME)

            val extension = project.extensions.getByType(androidComponentClass)
            // selector() returns a VariantSelector, and all() called on it yields the selector
            // that is actually handed to onVariants.
            val variantSelectorInstance = selectorMethod.invoke(extension)

            val variantSelectorAllMethod =
                variantSelectorClass.getMethod(ALL_METHOD_NAME)
            val allSelectorArg = variantSelectorAllMethod.invoke(variantSelectorInstance)

            // Registers asmCallback on the extension. AGP calls it later for each selected
            // variant, not during this call.
            onVariantsMethod.invoke(extension, allSelectorArg, asmCallback)

            project.logger.debug(
                "Successfully registered for asm factory through reflection for agp >= 7.1.0"
            )
        }
    }

}
