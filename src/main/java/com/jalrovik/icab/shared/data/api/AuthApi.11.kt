package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.StartPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

// Sends the telephone number to the pairing endpoint and maps the server reply
// to an ApiResult.
class AuthApi(private val client: ApiClient) {

    /** POST /auth/pairing/start */
    suspend fun startPairing(telephone: String): ApiResult<StartPairingResponse> {
        val body = StartPairingRequest(telephone)
        val headers: Map<String, String> = emptyMap()
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/start")) {
                contentType(ContentType.Application.Json)
                headers.forEach { (k, v) -> header(k, v) }
                setBody(body)
            }
            // A body that cannot be read as an envelope is reported as a server error
            val envelope = try {
                response.body<ApiEnvelope<StartPairingResponse>>()
            } catch (e: Throwable) {
                // This return leaves startPairing directly, so body read failures never reach the
                // outer catch clauses; the HTTP status code goes into the message.
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP " + response.status.value + ")")
                )
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success && data == null) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as StartPairingResponse)
            } else {
                // The error block or its fields may be absent, so the defaults mean
                // appErrorFromServer always gets non-null strings.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                if (appError is AppError.NoSession
                    || appError is AppError.InvalidSession
                    || appError is AppError.NotAuthorized
                ) {
                    // Only these three session-related errors notify the bus, and the failure is
                    // still returned to the caller afterwards.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            // Clauses run from specific to general; with Throwable first, it would take
            // IOException and SerializationException too.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
