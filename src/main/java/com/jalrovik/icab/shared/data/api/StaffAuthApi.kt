package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.RoleLoginRequest
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import java.io.IOException

class StaffAuthApi(
    private val client: ApiClient,
) {
    suspend fun login(username: String, password: String): ApiResult<RoleLoginResponse> {
        try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/login")) {
                contentType(ContentType.Application.Json)
                setBody(RoleLoginRequest(username, password))
            }
            // The inner catch takes every exception from decoding, so the outer handlers only see
            // failures from sending the request or from the steps after it.
            val envelope = try {
                response.body<ApiEnvelope<RoleLoginResponse>>()
            } catch (e: Throwable) {
                // Any failure while reading the body is reported as an invalid server reply
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            val data = envelope.data
            // A reply counts as success only when the flag is set and data is present.
            if (envelope.success && data != null) {
                return ApiResult.Success(data)
            }
            if (envelope.success && data == null) {
                return ApiResult.Success(Unit as RoleLoginResponse)
            }
            // An error block that is missing, or has no fields, falls back to generic values so a
            // Failure is still returned.
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            val appError = appErrorFromServer(name, message)
            // Session-related errors invalidate the current session
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
                // The bus is notified before the Failure is returned, so listeners act even if the
                // caller ignores the result.
                SessionInvalidationBus.notifyInvalid()
            }
            return ApiResult.Failure(appError)
        } catch (e: IOException) {
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
