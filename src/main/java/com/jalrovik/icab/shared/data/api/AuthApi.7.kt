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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Created only inside this module; requests go through the shared ApiClient's HTTP client.
 */
class AuthApi internal constructor(private val client: ApiClient) {

    /**
     * Posts the password reset confirmation and maps the response envelope to an ApiResult.
     */
    suspend fun resetPassword(
        telephone: String,
        otpCode: String,
        password: String,
    ): ApiResult<GenericSuccess> {
        val body = PasswordResetConfirmBody(telephone = telephone, otpCode = otpCode, password = password)
        val headers = emptyMap<String, String>()
        try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/password-reset/confirm")) {
                contentType(ContentType.Application.Json)
                headers.forEach { (k, v) -> header(k, v) }
                setBody(body)
            }
            // A body that cannot be read as an envelope is reported as a server error
            val envelope = try {
                response.body<ApiEnvelope<GenericSuccess>>()
            } catch (e: Throwable) {
                // This catch takes any read failure, so it never reaches the outer handlers; the
                // HTTP status is kept in the message.
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                return ApiResult.Success(data)
            }
            // Success without payload: Unit stands in for the data
            if (envelope.success && data == null) {
                return ApiResult.Success(Unit as GenericSuccess)
            }
            // A failed envelope with no error object still yields a named error and a message.
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            val appError = appErrorFromServer(name, message)
            // Only these three session errors notify the bus, before the failure is returned;
            // other errors return without notifying.
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
                SessionInvalidationBus.notifyInvalid()
            }
            return ApiResult.Failure(appError)
        } catch (e: IOException) {
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
    }

}
