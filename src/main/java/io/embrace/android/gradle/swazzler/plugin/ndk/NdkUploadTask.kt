package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor
import java.io.File
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

/**
 * Uploads the NDK symbol files of a variant: finds the .so files per architecture for its
 * [NdkType], asks the server through the [NdkUploadHandshake] which ones it lacks, compresses and
 * uploads those, and writes the symbols resource (architecture -> file -> id) into its generated
 * res folder.
 */
open class NdkUploadTask : GradleUploadTask() {

    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    /**
     * The symbols resource goes into values/ of this folder, which is registered as a generated
     * res folder of the variant.
     */
    @get:OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    /**
     * The compressed symbol files are written here, one folder per architecture.
     */
    @get:OutputDirectory
    val deobfuscatedFilesDirPath: DirectoryProperty = objects.directoryProperty()

    /**
     * Holds one folder per architecture with the Unity symbol files; read for [NdkType.UNITY].
     */
    @get:InputFiles
    @get:Optional
    val unitySymbolsDir: DirectoryProperty = objects.directoryProperty()

    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    @get:Input
    val ndkType: Property<NdkType> = objects.property(NdkType::class.java)

    /**
     * The architecture folders of a native build (or of the custom symbols directory); read for
     * [NdkType.NATIVE].
     */
    @get:InputFiles
    val architectureFilesForNative: ConfigurableFileCollection = objects.fileCollection()

    fun setArchitectureFilesForNative(files: FileCollection) {
        // setFrom replaces any earlier files instead of adding to them.
        architectureFilesForNative.setFrom(files)
    }

    override fun onRun() {
        val symbolFiles = getSymbolFiles()
        // This is also empty for UNDEFINED, or when no folder holds .so files. In that case no
        // symbols resource is written.
        if (symbolFiles.isEmpty()) {
            logger.warn("No NDK symbol files were found for ndkType=${ndkType.get()}. Skipping upload.")
            return
        }
        val handshake = NdkUploadHandshake(dependencyInjectionProvider.get().getGson())
        val request = handshake.buildRequest(appId.get(), apiToken.get(), variantInfo.get().name, symbolFiles)
        // Fails the task if the handshake request holds no ids.
        val archSymbols = checkNotNull(request.archSymbols)
        // Written before the handshake is sent, so the resource exists even when the handshake or
        // an upload fails.
        writeSymbolsResource(archSymbols)

        // A failed handshake ends the task without uploading anything, but the resource is already
        // written.
        val requestedFiles = sendHandshake(handshake, request) ?: return
        requestedFiles.forEach { (arch, fileNames) ->
            fileNames.forEach { fileName ->
                val file = symbolFiles[arch]?.get(fileName)
                val id = archSymbols[arch]?.get(fileName)
                // A name the server asks for but that is missing from either local map is logged
                // and skipped.
                if (file != null && id != null) {
                    uploadSymbolFile(arch, file, id)
                } else {
                    logger.warn("The server asked for an unknown symbol file: arch=$arch file=$fileName")
                }
            }
        }
    }

    /**
     * Returns architecture -> .so file name -> file. Architecture folders without .so files are
     * left out.
     */
    private fun getSymbolFiles(): Map<String, Map<String, File>> {
        val architectureDirectories = when (ndkType.get()) {
            // Each file of the collection is taken as one architecture folder.
            NdkType.NATIVE -> architectureFilesForNative.files.toList()
            // An unset folder, or one that cannot be listed, yields no architectures.
            NdkType.UNITY -> unitySymbolsDir.orNull?.asFile?.listFiles()?.toList().orEmpty()
            else -> emptyList()
        }
        val getNativeSoFilesInDirectory = GetNativeSoFilesInDirectory()
        // Sorted maps hand architectures and file names to the handshake in name order.
        val symbolFiles = sortedMapOf<String, MutableMap<String, File>>()
        // Non-folders are dropped, and an architecture is added only once it holds a .so file.
        architectureDirectories.filter { it.isDirectory }.forEach { architectureDirectory ->
            getNativeSoFilesInDirectory(architectureDirectory)?.forEach { soFile ->
                symbolFiles.getOrPut(architectureDirectory.name) { sortedMapOf() }[soFile.name] = soFile
            }
        }
        return symbolFiles
    }

    /**
     * Returns architecture -> names of the files the server asks for, or null when the handshake
     * did not succeed. A 403 fails the task.
     */
    private fun sendHandshake(
        handshake: NdkUploadHandshake,
        request: NdkUploadHandshakeRequest
    ): Map<String, List<String>>? {
        // Set only by onResponse, so it stays null on error.
        var requestedFiles: Map<String, List<String>>? = null
        executeUpload(
            getUrl(EmbraceEndpoint.NDK_HANDSHAKE),
            handshake.toRequestBody(request),
            object : UploadResponse {
                override fun onResponse(body: ResponseBody?) {
                    // A success with no body or no symbols gives an empty map, so the task uploads
                    // nothing and does not fail.
                    requestedFiles = body?.let { handshake.readResponse(it) }?.symbols.orEmpty()
                    logger.info("NDK handshake done, the server asks for: $requestedFiles")
                }

                override fun onError(errorMessage: String, statusCode: Int) {
                    logger.warn("NDK handshake failed. $errorMessage")
                }
            }
        )
        return requestedFiles
    }

    private fun uploadSymbolFile(arch: String, file: File, id: String) {
        val compressedFile = ZstdFileCompressor(sentryLogger, buildReporter)
            .compress(file, deobfuscatedFilesDirPath.dir(arch).get().asFile.path)
            ?: throw TaskException("Failed compressing symbol file ${file.path}")

        // The file's own id goes in the build id field, so each file is stored under its id.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(KEY_APP_ID, appId.get())
            .addFormDataPart(KEY_API_TOKEN, apiToken.get())
            .addFormDataPart(KEY_BUILD_ID, id)
            .addFormDataPart(KEY_ARCH, arch)
            .addFormDataPart(KEY_MAPPING_FILE, file.name, compressedFile.asRequestBody(FILE_MEDIA_TYPE))
            .build()
        executeUpload(getUrl(EmbraceEndpoint.NDK), body, object : UploadResponse {
            override fun onResponse(body: ResponseBody?) {
                logger.info("Uploaded symbol file arch=$arch file=${file.name} id=$id")
            }

            override fun onError(errorMessage: String, statusCode: Int) {
                // A failed file is only logged, and the remaining files are still uploaded.
                logger.warn("Failed to upload symbol file arch=$arch file=${file.name}. $errorMessage")
            }
        })
    }

    /**
     * Writes the ids as base64 of the JSON map architecture -> file name -> id into a string
     * resource, so the SDK can name the symbols of a native crash.
     */
    private fun writeSymbolsResource(archSymbols: Map<String, Map<String, String>>) {
        val valuesDir = File(generatedEmbraceResourcesDirectory.asFile.get(), "values")
        // The output folder need not have values/ yet.
        valuesDir.mkdirs()
        val json = dependencyInjectionProvider.get().getGson().toJson(archSymbols)
        // Base64 keeps the JSON's quotes and brackets out of the XML text.
        val encoded = Base64.getEncoder().encodeToString(json.toByteArray(Charsets.UTF_8))
        File(valuesDir, SYMBOLS_RESOURCE_FILE_NAME).writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<resources>\n" +
                "    <string name=\"$SYMBOLS_RESOURCE_NAME\" translatable=\"false\">$encoded</string>\n" +
                "</resources>\n"
        )
        logger.debug("Symbols resource written to ${valuesDir.path}")
    }

    /**
     * Trailing slashes are stripped from the base url before the endpoint path is appended.
     */
    private fun getUrl(endpoint: EmbraceEndpoint) = getBaseUrl(urlSymbolUpload.get()).trimEnd('/') + endpoint.path

    enum class NdkType {
        NATIVE,
        UNITY,
        /**
         * Matches neither branch in getSymbolFiles, so it finds no symbol files.
         */
        UNDEFINED
    }

    companion object {
        const val KEY_ARCH = "arch"
        const val SYMBOLS_RESOURCE_NAME = "emb_ndk_symbols"
        const val SYMBOLS_RESOURCE_FILE_NAME = "emb_ndk_symbols.xml"
        private val FILE_MEDIA_TYPE = "application/octet-stream".toMediaType()
    }
}
