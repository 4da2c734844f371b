package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.StartPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

class StaffAuthApi internal constructor(
    private val client: ApiClient,
) {
    /**
     * Démarre l'appairage. POST /auth/pairing/start — pré-auth, sans header
     * Authorization.
     */
    suspend fun startPairing(identifiant: String): ApiResult<StartPairingResponse> {
        val path = "/auth/pairing/start"
        val body = StartPairingRequest(identifiant = identifiant)
        // Kept empty because pairing runs before authentication, so no Authorization header is
        // sent.
        val headers = emptyMap<String, String>()
        return try {
            val builder = HttpRequestBuilder()
            builder.url(ApiConfig.apiUrl(path))
            builder.contentType(ContentType.Application.Json)
            headers.forEach { (k, v) -> builder.header(k, v) }
            builder.setBody(body)
            builder.method = HttpMethod.Post
            val response = HttpStatement(builder, client.httpClient).execute()

            // A body that cannot be decoded becomes a server error carrying the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<StartPairingResponse>>()
            } catch (e: Throwable) {
                // This return leaves the function directly, so the outer catch blocks never handle
                // a decoding failure here.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }

            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                ApiResult.Success(Unit as StartPairingResponse)
            } else {
                // A failed envelope with no error object still becomes a failure, mapped from
                // "UNKNOWN_ERROR".
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // These three session errors are broadcast to SessionInvalidationBus; every other
                // server error is only returned to the caller.
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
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
