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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

class AuthApi(private val client: ApiClient) {

    /**
     * Posts the telephone number to the password reset endpoint and maps the
     * response envelope to an ApiResult.
     */
    suspend fun requestPasswordReset(telephone: String): ApiResult<OtpSendResponse> = try {
        val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/request")) {
            contentType(ContentType.Application.Json)
            setBody(PasswordResetRequestBody(telephone = telephone))
        }

        // Any failure while reading the body is reported as an invalid server response.
        val envelope = try {
            response.body<ApiEnvelope<OtpSendResponse>>()
        } catch (e: Throwable) {
            null
        }
        when {
            // The envelope is null only when reading the body threw, so the HTTP status is the
            // only detail left to report.
            envelope == null ->
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
            envelope.success && envelope.data == null -> ApiResult.Success(Unit as OtpSendResponse)
            else -> {
                // A failure envelope without an error block falls back to UNKNOWN_ERROR and a
                // generic message.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val serverError = appErrorFromServer(name, message)
                // Session errors are also broadcast on SessionInvalidationBus before the failure
                // is returned; every other server error is only returned.
                if (
                    serverError is AppError.NoSession ||
                    serverError is AppError.InvalidSession ||
                    serverError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(serverError)
            }
        }
    } catch (e: IOException) {
        // Body-read errors never reach these handlers because the inner catch absorbs them.
        // Throwable must stay last, since the first matching catch wins.
        ApiResult.Failure(networkAppError(e))
    } catch (e: SerializationException) {
        ApiResult.Failure(parsingAppError(e))
    } catch (e: Throwable) {
        ApiResult.Failure(unexpectedAppError(e))
    }
}
