package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.LogoutResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import java.io.IOException
import kotlinx.serialization.SerializationException

class StaffAuthApi(private val client: ApiClient) {
    /**
     * POST /auth/logout with no body. Decodes the server envelope and maps
     * every outcome (success, server error, undecodable body, network or
     * parsing failure) to an [ApiResult].
     */
    suspend fun logout(): ApiResult<LogoutResponse> = try {
        val raw = client.httpClient.post(ApiConfig.apiUrl("/auth/logout"))
        // Decode failures are caught here, not by the outer catches, so an unreadable body is
        // reported as a server error carrying the HTTP status code instead of a parsing error.
        val envelope = try {
            raw.body<ApiEnvelope<LogoutResponse>>()
        } catch (e: Throwable) {
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${raw.status.value})"))
        }
        when {
            envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
            envelope.success && envelope.data == null -> ApiResult.Success(Unit as LogoutResponse)
            else -> {
                val err = envelope.error
                // A failed envelope with no error object still yields a failure, mapped from the
                // "UNKNOWN_ERROR" code.
                val code = err?.name ?: "UNKNOWN_ERROR"
                val message = err?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(code, message)
                // Session-related failures tell listeners that the session is gone.
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    // Listeners are told before the failure is returned to the caller.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        }
    } catch (e: IOException) {
        // Connection-level failures before any response arrives land here.
        ApiResult.Failure(e.networkAppError())
    } catch (e: SerializationException) {
        ApiResult.Failure(e.parsingAppError())
    } catch (e: Throwable) {
        ApiResult.Failure(e.unexpectedAppError())
    }

}
