package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ExchangePairingRequest
import com.jalrovik.icab.shared.data.model.LoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

private const val ENDPOINT = "/auth/pairing/exchange"

/**
 * Endpoints d'authentification.
 */
class AuthApi(private val client: ApiClient) {

    /**
     * POST `/auth/pairing/exchange` — le body est `{sessionId}`.
     * Lit l'enveloppe du serveur et convertit chaque issue en [ApiResult].
     */
    suspend fun exchangePairing(sessionId: String): ApiResult<LoginResponse> {
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl(ENDPOINT)) {
                contentType(ContentType.Application.Json)
                setBody(ExchangePairingRequest(sessionId = sessionId))
            }
            val envelope = try {
                response.body<ApiEnvelope<LoginResponse>>()
            } catch (e: Throwable) {
                // Any failure to decode the body, whatever the HTTP status, becomes a server error
                // carrying that status code, so the outer SerializationException handler is only
                // reached by failures raised while sending the request.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                ApiResult.Success(Unit as LoginResponse)
            } else {
                // A failed envelope with no error object still goes through appErrorFromServer,
                // using these fallback values.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // Session-related errors also notify SessionInvalidationBus before the failure is
                // returned to the caller.
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized) {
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
