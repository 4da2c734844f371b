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

/**
 * Client d'authentification du personnel.
 */
class StaffAuthApi(private val client: ApiClient) {
    /**
     * Récupère le pairage en attente (`/auth/pairing/pending`).
     */
    suspend fun getPendingPairing(): ApiResult<PendingPairingResponse> = try {
        val response = client.httpClient.get(ApiConfig.apiUrl("/auth/pairing/pending"))
        // Any decoding failure is caught here rather than by the outer handlers, so the failure
        // carries the HTTP status instead of a parsing error.
        val envelope = try {
            response.body<ApiEnvelope<PendingPairingResponse>>()
        } catch (e: Throwable) {
            return ApiResult.Failure(
                AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
            )
        }
        if (envelope.success && envelope.data != null) return ApiResult.Success(envelope.data)
        // A success without data maps to Unit, as for endpoints that return no payload.
        if (envelope.success) @Suppress("CAST_NEVER_SUCCEEDS") return ApiResult.Success(Unit as PendingPairingResponse)
        val error = envelope.error
        // A missing error object or field falls back to a generic name and message.
        val mapped = appErrorFromServer(error?.name ?: "UNKNOWN_ERROR", error?.message ?: "Erreur inconnue.")
        // Session and authorization errors also broadcast an invalidation before the failure is
        // returned.
        if (mapped is AppError.NoSession || mapped is AppError.InvalidSession || mapped is AppError.NotAuthorized) {
            SessionInvalidationBus.notifyInvalid()
        }
        ApiResult.Failure(mapped)
    } catch (e: IOException) {
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))
    }
}
