package io.embrace.android.gradle.swazzler.network

/**
 * Paths on the symbol-store/build-data server, appended to the configured base URL.
 */
enum class EmbraceEndpoint(val path: String) {
    /**
     * Every path starts with a slash, and the base URL loses its trailing slashes before a path is
     * appended.
     */
    STATIC_BUILD_DATA("/static-build-data"),
    DYNAMIC_BUILD_DATA("/dynamic-build-data"),
    PROGUARD("/proguard"),

    /**
     * JSON [io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadHandshakeRequest] in,
     * [io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadHandshakeResponse] out: the symbols
     * the server still lacks.
     */
    NDK_HANDSHAKE("/ndk-handshake"),

    /**
     * One symbol file per multipart request: the upload keys plus an "arch" field, the file's id from
     * the handshake under "id", and the file part named by the symbol file's name.
     */
    NDK("/ndk"),
    IL2CPP("/il2cpp"),
    SOURCE_MAP("/source-map"),
}
