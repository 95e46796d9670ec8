/*
 * For each application variant, registers three tasks for the smart swazzling rules: a project
 * clean task, a rules cleaner and a rules generator. It orders them with dependsOn and finalizedBy
 * against the project's clean, preBuild, assemble and swazzle transform tasks. Both rules tasks
 * get the same SmartSwazzlingManager, and all three share one Sentry variant data property. An
 * UnknownTaskException caught here is logged and handed to the test checkpoints instead of failing
 * the build.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

@Suppress("DEPRECATION")
/**
 * Registers the tasks required to generate the smart swazzling rules used by the Swazzler transform.
 */
@Deprecated(
    message = "Old transform api is deprecated and replaced by ASM when possible."
)
class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager
) : Action<ApplicationVariant> {
    private val logger: Logger<SwazzlingRulesRegistration> = Logger.newLogger(
        SwazzlingRulesRegistration::class.java
    )
    /**
     * Read once at construction. requireNotNull throws if TestCheckpointsExtension is absent, and
     * get() is called here rather than when an exception is recorded.
     */
    private val testCheckpoints: SwazzlerTestCheckPoints =
        requireNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()

    override fun execute(variant: ApplicationVariant) {
        try {
            logger.info("Registering swazzling rules tasks")

            // Shared by all tasks registered below; left unset here.
            val sentryVariantData = project.objects.property(SentryVariantData::class.java)

            // The Embrace project clean task.
            val embraceProjectCleanTask: TaskProvider<EmbraceProjectCleanTask> = registerTask(
                project = project,
                name = "cleanEmbraceProjectFor",
                type = EmbraceProjectCleanTask::class.java,
                variant = variant,
                sentryVariantData = sentryVariantData,
                configuration = null
            )

            // The smartSwazzlingRules cleaner
            val rulesCleanerTask: TaskProvider<SwazzlingRulesCleanerTask> = registerTask(
                project = project,
                name = "cleanEmbraceSwazzlingRulesFor",
                type = SwazzlingRulesCleanerTask::class.java,
                variant = variant,
                sentryVariantData = sentryVariantData,
                configuration = {
                    smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }
            )

            // The smartSwazzlingRules generator
            val rulesGeneratorTask: TaskProvider<SwazzlingRulesGeneratorTask> = registerTask(
                project = project,
                name = "generateEmbraceSwazzlingRulesFor",
                type = SwazzlingRulesGeneratorTask::class.java,
                variant = variant,
                sentryVariantData = sentryVariantData,
                configuration = {
                    smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }
            )

            // Configure the Embrace clean task.
            embraceProjectCleanTask.configure {
                // finalizedBy makes preBuild run after the clean task whenever that task is
                // scheduled.
                it.finalizedBy(
                    tryGetTaskProvider(
                        project = project,
                        name = "preBuild"
                    )
                )
                // The project's clean task must run before this one.
                it.dependsOn(
                    tryGetTaskProvider(
                        project = project,
                        name = "clean"
                    )
                )
                // The rules cleaner runs after the project clean task finishes, even when that
                // task fails.
                it.finalizedBy(rulesCleanerTask)
                logger.debug(
                    "Successfully configured Gradle task: " +
                        embraceProjectCleanTask.name
                )
            }

            // Configure the smartSwazzlingRules cleaner task.
            rulesCleanerTask.configure {
                // The transform task name uses the capitalized variant name; for example, variant
                // freeDebug gives transformClassesWithSwazzleForFreeDebug.
                it.finalizedBy(
                    tryGetTaskProvider(
                        project = project,
                        name = "transformClassesWithSwazzleFor${variant.name.capitalize()}"
                    )
                )
                logger.debug(
                    "Successfully configured Gradle task: " +
                        rulesCleanerTask.name
                )
            }

            // Configure the smartSwazzlingRules generator task.
            rulesGeneratorTask.configure {
                // Generation waits on both cleaners and on the variant's assemble task; for
                // example, variant freeDebug gives assembleFreeDebug.
                it.dependsOn(embraceProjectCleanTask)
                it.dependsOn(rulesCleanerTask)
                it.dependsOn(tryGetTaskProvider(project, "assemble${variant.name.capitalize()}"))
                logger.debug(
                    "Successfully configured Gradle task: " +
                        rulesGeneratorTask.name
                )
            }

            logger.info(
                "Swazzling rules tasks successfully registered"
            )
        } catch (e: UnknownTaskException) {
            // The message always names the generator task, whichever lookup threw, and tasks
            // registered before the exception stay registered.
            logger.info(
                String.format(
                    "Missing dependent Gradle task(s). Skipping registration of " +
                        "Gradle task: name=%s, variant=%s.",
                    "generateEmbraceSwazzlingRulesFor",
                    variant.name
                )
            )

            // The exception is recorded rather than rethrown, so execute returns normally for this
            // variant.
            testCheckpoints.exception(e)
        }
    }
}
