package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

class StaffAuthApi(
    private val client: ApiClient,
) {
    /**
     * Approves a pending pairing session, optionally with the number the user selected,
     * and turns the returned envelope into an [ApiResult].
     */
    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int? = null,
    ): ApiResult<PairingActionResponse> {
        val body = ApprovePairingRequest(sessionId, selectedNumber)
        val headers = emptyMap<String, String>()
        return try {
            val response = client.httpClient.post {
                url(ApiConfig.apiUrl("/auth/pairing/approve"))
                contentType(ContentType.Application.Json)
                headers.forEach { (key, value) -> header(key, value) }
                setBody(body)
            }
            // Any failure while reading the body is reported as an invalid server reply.
            val envelope = try {
                response.body<ApiEnvelope<PairingActionResponse>>()
            } catch (e: Throwable) {
                // This return leaves the whole function, so a decoding error never reaches the
                // outer SerializationException handler. It is reported with the HTTP status
                // instead.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as PairingActionResponse)
            } else {
                // If the envelope reports failure but carries no error, the fallbacks still
                // produce a mapped AppError.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    // Only these three session-related errors are broadcast. Every other server
                    // error is returned to the caller alone.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            // The specific handlers come before Throwable so transport and parsing failures keep
            // their own error kinds.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
