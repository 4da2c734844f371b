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
import kotlinx.serialization.SerializationException
import java.io.IOException

class AuthApi(private val client: ApiClient) {
    // ─── POST /auth/pairing/reject ─────────────────────────────────────

    suspend fun rejectPairing(sessionId: String): ApiResult<PairingActionResponse> {
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/reject")) {
                contentType(ContentType.Application.Json)
                setBody(RejectPairingRequest(sessionId))
            }
            // A body that cannot be read as an envelope is reported with the HTTP status
            val envelope: ApiEnvelope<PairingActionResponse> = try {
                response.body()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            if (envelope.success && envelope.data != null) ApiResult.Success(envelope.data!!)
            else if (envelope.success && envelope.data == null) {
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as PairingActionResponse)
            } else {
                // A missing error name or message falls back to UNKNOWN_ERROR and a generic French
                // message, so a failed envelope still maps to an AppError.
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
                // Session and authorization errors are also announced on SessionInvalidationBus,
                // so its listeners hear that the session ended even though this call only returns
                // a Failure.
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
