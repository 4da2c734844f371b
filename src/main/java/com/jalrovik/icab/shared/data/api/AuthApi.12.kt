package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.io.IOException
import kotlinx.serialization.SerializationException

internal class AuthApi(private val client: ApiClient) {

    /**
     * GET /auth/pairing/poll?sessionId=…
     *
     * Aucun header supplémentaire n'est attaché à la requête. Une erreur de session
     * (AppError.NoSession / InvalidSession / NotAuthorized) notifie SessionInvalidationBus
     * avant d'être renvoyée.
     */
    suspend fun pollPairing(sessionId: String): ApiResult<PollPairingResponse> =
        try {
            val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/poll")) {
                parameter("sessionId", sessionId)
            }
            // A body that cannot be read as an envelope is reported with the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<PollPairingResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success && data == null) {
                ApiResult.Success(Unit as PollPairingResponse)
            } else {
                // A failed envelope with no error object still yields an AppError, built from the
                // "UNKNOWN_ERROR" name and a generic message.
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
                // Only these three session errors notify the bus. Every other server error is
                // returned without side effects.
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
