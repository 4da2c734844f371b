package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.OtpVerifyRequest
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import java.io.IOException

class AuthApi(private val client: ApiClient) {
    /**
     * Every outcome is wrapped in ApiResult; no exception escapes this function.
     */
    suspend fun verifyOtp(phone: String, code: String): ApiResult<OtpVerifyResponse> =
        try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/otp/verify")) {
                contentType(ContentType.Application.Json)
                setBody(OtpVerifyRequest(phone, code))
            }
            // Any failure while decoding the envelope is reported as an invalid server response.
            val payload = try {
                response.body<ApiEnvelope<OtpVerifyResponse>>()
            } catch (
                @Suppress("TooGenericExceptionCaught", "SwallowedException")
                e: Throwable
            ) {
                null
            }
            val data = payload?.data
            if (payload == null) {
                // The envelope could not be read, so the HTTP status code is the only detail left
                // to report.
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else if (payload.success && data != null) {
                ApiResult.Success(data)
            } else if (payload.success && data == null) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as OtpVerifyResponse)
            } else {
                // A failed envelope with no error object still yields a failure, using
                // UNKNOWN_ERROR and a generic message.
                val name = payload.error?.name ?: "UNKNOWN_ERROR"
                val message = payload.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // Only NoSession, InvalidSession and NotAuthorized notify SessionInvalidationBus;
                // other server errors are returned without it.
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) { ApiResult.Failure(networkAppError(e)) }
        catch (e: SerializationException) {
            // Response decoding errors are caught in the inner block, so this only sees
            // serialization failures raised outside it.
            ApiResult.Failure(parsingAppError(e)) }
        catch (
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            e: Throwable
        ) { ApiResult.Failure(unexpectedAppError(e)) }
}
