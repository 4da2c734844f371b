package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.OtpSendRequest
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyRequest
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.TaxiRegisterRequest
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Client HTTP authentification :
 *  - mapping par `error.name` (pas le code HTTP) via [appErrorFromServer] ;
 *  - session invalide (NoSession / InvalidSession / NotAuthorized) →
 *    notification [SessionInvalidationBus].
 */
class AuthApi(private val client: ApiClient) {

    // ----- Inscription -----

    suspend fun register(request: TaxiRegisterRequest): ApiResult<Unit> {
        val result = client.submit(ApiConfig.Auth.REGISTER, request)
        // Une fois la réponse obtenue, la clé d'idempotence scopée à ce
        // dossier n'a plus d'usage.
        if (result is ApiResult.Success || result is ApiResult.Failure) {
            ApiRequest.endIdempotencyScope(ApiConfig.Auth.REGISTER, request)
        }
        return result
    }

    // ----- OTP de connexion -----

    suspend fun sendOtp(phone: String): ApiResult<OtpSendResponse> {
        val body = OtpSendRequest(phone)
        val headers = emptyMap<String, String>()
        return try {
            val builder = HttpRequestBuilder()
            builder.url(ApiConfig.apiUrl("/auth/otp/send"))
            builder.contentType(ContentType.Application.Json)
            headers.forEach { (k, v) -> builder.header(k, v) }
            builder.setBody(body)
            builder.method = HttpMethod.Post
            // execute() performs the request, so transport failures surface here as IOException.
            val response: HttpResponse = HttpStatement(builder, client.httpClient).execute()

            // Corps illisible → erreur serveur avec le code HTTP reçu.
            val envelope = try {
                // Decoding failures are caught here, so they come back as Server errors carrying
                // the HTTP status rather than through the outer SerializationException branch.
                response.body<ApiEnvelope<OtpSendResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }

            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success && data == null) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                ApiResult.Success(Unit as OtpSendResponse)
            } else {
                // Errors are mapped by name, not HTTP status, so an envelope with success false
                // fails even on HTTP 200. A missing error block maps as UNKNOWN_ERROR.
                val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val appError = appErrorFromServer(name, message)
                // Only these three session errors notify the bus. Every other server error is just
                // returned as a Failure.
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

    suspend fun verifyOtp(phone: String, otp: String): ApiResult<OtpVerifyResponse> =
        client.publicApi(ApiConfig.Auth.OTP_VERIFY, OtpVerifyRequest(phone, otp))

}
