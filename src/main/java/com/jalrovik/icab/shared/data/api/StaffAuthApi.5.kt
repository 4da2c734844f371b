package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.PasswordResetRequestBody
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

class StaffAuthApi(private val client: ApiClient) {

    /**
     * Demande l'envoi d'un code de réinitialisation du mot de passe pour [telephone]
     * et convertit l'enveloppe renvoyée par le serveur en [ApiResult].
     */
    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> {
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/request")) {
                contentType(ContentType.Application.Json)
                setBody(PasswordResetRequestBody(telephone))
            }

            // Decoding failures are caught here rather than by the outer handlers so the reported
            // error carries the HTTP status; any throwable while reading the body lands here.
            val envelope = try {
                response.body<ApiEnvelope<OtpSendResponse>>()
            } catch (decodeError: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }

            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                // A successful envelope without data is answered with Unit, as for empty responses.
                @Suppress("CAST_NEVER_SUCCEEDS")
                envelope.success -> ApiResult.Success(Unit as OtpSendResponse)
                else -> {
                    // Missing error fields fall back to defaults so appErrorFromServer always
                    // receives non-null values.
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    val appError = appErrorFromServer(name, message)
                    // Only session and authorization errors are broadcast on the bus; every other
                    // server error is just returned as a Failure.
                    if (appError is AppError.NoSession ||
                        appError is AppError.InvalidSession ||
                        appError is AppError.NotAuthorized
                    ) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            // Body decoding errors never reach here because they are handled above.
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
