package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Failures come back as ApiResult.Failure rather than being thrown.
 */
class StaffAuthApi(private val client: ApiClient) {

    /** Interroge le serveur sur l'état d'appairage de la session `sessionId`. */
    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> {
        val query: Map<String, String?> = mapOf("sessionId" to sessionId)
        val headers: Map<String, String> = emptyMap()
        return try {
            val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/poll")) {
                // Null values are skipped, so no empty query parameter is sent.
                query.forEach { (k, v) -> if (v != null) parameter(k, v) }
                headers.forEach { (k, v) -> header(k, v) }
            }
            // Un corps illisible devient une erreur serveur portant le code HTTP.
            val envelope = try {
                response.body<ApiEnvelope<PollPairingResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                envelope.success && envelope.data == null -> {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Success(Unit as PollPairingResponse)
                }
                else -> {
                    // A missing error object or field falls back to fixed text, so
                    // appErrorFromServer always receives non-null values.
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    val appError = appErrorFromServer(name, message)
                    if (appError is AppError.NoSession ||
                        appError is AppError.InvalidSession ||
                        appError is AppError.NotAuthorized
                    ) {
                        // Only session and authorization errors broadcast an invalidation, so
                        // listeners can react before the failure is returned; all other server
                        // errors go back to the caller silently.
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
