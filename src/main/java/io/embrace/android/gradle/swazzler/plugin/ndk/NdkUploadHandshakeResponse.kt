package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A model for the response to an NDK upload handshake.
 *
 * @constructor Create [NdkUploadHandshakeResponse] with all fields. Assigns the class properties.
 * @property symbols the symbols returned in the handshake response
 */
data class NdkUploadHandshakeResponse(
    @SerializedName("archs") val symbols: Map<String, List<String>>?
) : Serializable
