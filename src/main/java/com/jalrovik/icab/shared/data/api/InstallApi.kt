/*
 * Posts a device's install registration (device id, platform, optional telephone, app version) to
 * the install register endpoint through the shared ApiClient.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.InstallRegisterRequest
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse

/** No auth header. */
class InstallApi(private val client: ApiClient) {

    /**
     * Packs the arguments into an InstallRegisterRequest in the same order and returns the
     * client's ApiResult as is.
     */
    suspend fun register(
        deviceId: String,
        platform: String,
        telephone: String?,
        appVersion: String,
    ): ApiResult<InstallRegisterResponse> =
        client.post(
            "/install/register",
            InstallRegisterRequest(deviceId, platform, telephone, appVersion),
        )
}
