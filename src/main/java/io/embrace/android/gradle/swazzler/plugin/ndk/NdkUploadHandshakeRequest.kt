package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A model for storing the necessary data for NDK uploads.
 *
 * @constructor Create [NdkUploadHandshakeRequest] with all fields. Assigns the class properties.
 * @property appId the Embrace app ID associated with the data
 * @property apiToken the Embrace API token
 * @property variant the app variant / flavor name
 * @property archSymbols map of detected symbols
 */
data class NdkUploadHandshakeRequest(
    @SerializedName("app")
    val appId: String,
    @SerializedName("token")
    val apiToken: String?,
    @SerializedName("variant")
    val variant: String?,
    @SerializedName("archs")
    val archSymbols: Map<String, Map<String, String>>?
) : Serializable
