package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.PostJsonParams

/**
 * Implementation that knows how to POST build data to Embrace Dashboard.
 */
class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson,
) {

    /**
     * Use this method to POST static build data once per build.
     */
    fun sendStaticData(staticData: BuildStaticData): Boolean {
        // Gson serializes the data class fields directly, so renaming a field changes the JSON
        // sent.
        val staticDataJson = gson.toJson(staticData)
        // Success is the only true outcome. HTTP failures and transport errors both report false
        // without throwing.
        return when (networkService.postJson(PostJsonParams(EmbraceEndpoint.STATIC_BUILD_DATA, jsonBody = staticDataJson))) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure -> false
            is HttpCallResult.Error -> false
        }
    }

    /**
     * Use this method to POST dynamic build data that changes per execution, such as failure info or task performance data.
     */
    fun sendDynamicData(buildCheckpoints: BuildCheckpoints): Boolean {
        val dynamicData = buildCheckpoints.toJson()
        // The when over sealed HttpCallResult must stay exhaustive, so a new result subtype forces
        // a decision here.
        return when (networkService.postJson(PostJsonParams(EmbraceEndpoint.DYNAMIC_BUILD_DATA, jsonBody = dynamicData))) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure -> false
            is HttpCallResult.Error -> false
        }
    }
}
