package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Transformer

/**
 * [NdkTypeTransformer] is a [Transformer] that determines the type of the NDK project.
 * The transformer takes a [ProjectType] as input and returns the corresponding
 * [NdkUploadTask.NdkType]. The determination is based on specific conditions related to
 * the input [ProjectType].
 *
 * @property configurer The [NdkUploadTaskConfigurer] that this transformer is associated with.
 */
internal class NdkTypeTransformer(
    private val configurer: NdkUploadTaskConfigurer
) : Transformer<NdkUploadTask.NdkType, ProjectType?> {

    /**
     * UNITY maps straight to UNITY. For NATIVE, a custom symbols directory is checked first;
     * otherwise the variant's externalNativeBuild task must be registered. Failing both returns
     * UNDEFINED without logging.
     */
    override fun transform(projectType: ProjectType?): NdkUploadTask.NdkType {
        projectType?.let {
            when (it) {
                ProjectType.UNITY -> return NdkUploadTask.NdkType.UNITY
                ProjectType.NATIVE ->
                    return when {
                        configurer.registration.nativeArchitectureFilesManager.isCustomSymbolsDirectorySet() ->
                            NdkUploadTask.NdkType.NATIVE
                        configurer.taskContainer.isTaskRegistered(
                            "externalNativeBuild",
                            configurer.variantExtension.name
                        ) ->
                            NdkUploadTask.NdkType.NATIVE

                        else ->
                            NdkUploadTask.NdkType.UNDEFINED
                    }
                else -> {
                }
            }
        }
        // Reached only for a null input or a project type other than UNITY and NATIVE.
        configurer.registration.logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
        return NdkUploadTask.NdkType.UNDEFINED
    }
}
