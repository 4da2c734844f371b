package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.PasswordResetConfirmBody
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import java.io.IOException

/**
 * Wraps the staff password reset confirmation, sending telephone, OTP code and new password as a
 * JSON body.
 */
class StaffAuthApi(private val client: ApiClient) {
    /**
     * Never throws: network, decoding and server-side failures all come back as ApiResult.Failure.
     */
    suspend fun resetPassword(
        telephone: String,
        otpCode: String,
        password: String,
    ): ApiResult<GenericSuccess> {
        val headers = emptyMap<String, String>()
        return try {
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/confirm")) {
                contentType(ContentType.Application.Json)
                headers.forEach { (k, v) -> header(k, v) }
                setBody(
                    PasswordResetConfirmBody(
                        telephone = telephone,
                        otpCode = otpCode,
                        password = password,
                    )
                )
            }
            // A body that cannot be decoded is reported together with the HTTP status
            val envelope = try {
                response.body<ApiEnvelope<GenericSuccess>>()
            } catch (e: Throwable) {
                // Returns from resetPassword directly, so the outer catch blocks never see a body
                // decoding failure.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP " + response.status.value + ")")
                )
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success) {
                ApiResult.Success(Unit as GenericSuccess)
            } else {
                // A failed envelope without an error object still goes through appErrorFromServer,
                // using the fallback name and message.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // Session-related errors signal that the current session is no longer valid
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    // Only these three error kinds trigger session invalidation; other server
                    // errors are just returned.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            // These specific catches must stay ahead of the Throwable catch, or they would be
            // reported as unexpected errors.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
