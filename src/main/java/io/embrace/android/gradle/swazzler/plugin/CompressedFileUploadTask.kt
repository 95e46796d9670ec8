/*
 * Uploads one compressed file to a configured endpoint as a task action and logs the outcome. The
 * file, build ID, upload name and endpoint are declared task inputs. uploadFile reads them
 * together with the app ID and API token and passes them to the network service from the
 * dependency provider. It then branches on the three kinds of HTTP call result.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile

open class CompressedFileUploadTask : GradleUploadTask() {
    private val logger = Logger.newLogger(CompressedFileUploadTask::class.java)

    @get:InputFile
    val uploadFile: RegularFileProperty = objects.fileProperty()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val filename: Property<String> = objects.property(String::class.java)

    /**
     * Defaults to the PROGUARD endpoint unless a caller sets another value.
     */
    @get:Input
    val endpoint: Property<EmbraceEndpoint> =
        objects.property(EmbraceEndpoint::class.java).convention(EmbraceEndpoint.PROGUARD)

    /**
     * This is the hook the base task calls when its action runs, and it only delegates to
     * uploadFile.
     */
    public override fun onRun() {
        uploadFile()
    }

    private fun uploadFile() {
        val fileToUpload = uploadFile.asFile.get()

        logger.info("Uploading compressed file {${fileToUpload.path}}")

        // Each get() here throws if that property has no value, so these inputs, plus appId and
        // apiToken, must all be configured before execution.
        val uploadResult = dependencyInjectionProvider.get().getNetworkService().uploadFile(
            UploadFileParams(
                endpoint.get(),
                appId.get(),
                apiToken.get(),
                fileToUpload,
                filename.get(),
                buildId.get()
            )
        )

        when (uploadResult) {
            is HttpCallResult.Success -> {
                logger.info(
                    "File was successfully uploaded. \n" +
                        "Variant=${variantInfo.get().name} build_id=${buildId.get()} \n"
                )
            }
            is HttpCallResult.Failure -> {
                // A non-success HTTP status is only logged as a warning and nothing is thrown, so
                // the build carries on.
                logger.warn(
                    "Failed to upload file. \n" +
                        "Variant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                        "Status=${uploadResult.code} " +
                        "Error=${uploadResult.errorMessage} \n"
                )
            }
            is HttpCallResult.Error -> {
                logger.warn(
                    "Failed to upload file \n" +
                        "Variant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                        "Exception=${uploadResult.exception} \n"
                )
                // Only the exception case is reported to Sentry and the build reporter, and the
                // exception is still not rethrown, so the task completes normally.
                sentryLogger.get().sendException(uploadResult.exception)
                buildReporter.get().onException(uploadResult.exception)
            }
        }
    }
}
