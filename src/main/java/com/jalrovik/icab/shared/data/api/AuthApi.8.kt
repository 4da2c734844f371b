package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.IOException
import kotlinx.serialization.SerializationException

class AuthApi(private val client: ApiClient = ApiClient()) {

    /** `GET /auth/pairing/pending` */
    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> {
        return try {
            val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/pending"))
            // A body that cannot be read is reported with the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<PendingPairingResponse>>()
            } catch (e: Throwable) {
                // The early return leaves the whole function, so an unreadable body never reaches
                // the outer SerializationException handler and always reports the HTTP status.
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            when {
                envelope.success && envelope.data != null ->
                    ApiResult.Success(envelope.data)
                // A successful answer without data counts as an empty success.
                envelope.success && envelope.data == null ->
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Success(Unit as PendingPairingResponse)
                else -> {
                    // Without an error object, the fallback name and message still produce a
                    // failure, so an unsuccessful envelope never becomes a success.
                    val failure = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    // Session-related errors signal that the current session is no longer valid.
                    if (failure is AppError.NoSession ||
                        failure is AppError.InvalidSession ||
                        failure is AppError.NotAuthorized
                    ) {
                        // Invalidation is broadcast before the failure is returned, whatever the
                        // caller does with the result.
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(failure)
                }
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // Must stay last, or it would catch the network and parsing cases above.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

}
