package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.RejectPairingRequest
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Every failure in rejectPairing, including network, decoding and unexpected exceptions, is
 * returned as ApiResult.Failure and never thrown.
 */
class StaffAuthApi(private val client: ApiClient) {
    /**
     * `POST /auth/pairing/reject` — rejects the pairing for [sessionId].
     * Errors that end the session are reported to [SessionInvalidationBus].
     */
    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> {
        val body = RejectPairingRequest(sessionId)
        try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/reject")) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // Any failure while decoding the envelope is reported as an invalid server reply.
            val envelope = try {
                response.body<ApiEnvelope<PairingActionResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP " + response.status.value + ")")
                )
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                return ApiResult.Success(data)
            }
            if (envelope.success && data == null) {
                // A successful reply without data is mapped to Unit.
                @Suppress("CAST_NEVER_SUCCEEDS")
                return ApiResult.Success(Unit as PairingActionResponse)
            }
            // Missing error fields fall back to defaults, so appErrorFromServer always receives
            // non-null strings.
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            val appError = appErrorFromServer(name, message)
            // Only these three kinds notify the bus; other server errors are returned without
            // touching the session.
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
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
