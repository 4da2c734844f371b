package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.model.RegisterResponse
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.io.IOException
import kotlinx.serialization.SerializationException

class AuthApi(private val client: ApiClient) {

    /**
     * POST /auth/register : formulaire multipart, avec l'en-tete X-OTP-Token.
     * Lit l'enveloppe renvoyee par le serveur et ramene chaque issue, echecs compris,
     * a un ApiResult.
     */
    suspend fun register(payload: RegisterPayload): ApiResult<RegisterResponse> {
        return try {
            // The OTP token travels only as a header, never among the form parts.
            val headers = mapOf("X-OTP-Token" to payload.otpToken)
            val httpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/register")) {
                headers.forEach { (name, value) -> header(name, value) }
                setBody(IcabMultiPartFormDataContent(formData { payload.formParts().forEach { append(it) } }))
            }
            // Un corps illisible devient une erreur serveur portant le code HTTP
            val envelope = try {
                httpResponse.body<ApiEnvelope<RegisterResponse>>()
            } catch (e: Throwable) {
                // This return leaves register itself, so a body that fails to decode never reaches
                // the SerializationException branch below.
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP " + httpResponse.status.value + ")")
                )
            }
            if (envelope.success && envelope.data != null) {
                return ApiResult.Success(envelope.data as RegisterResponse)
            }
            if (envelope.success && envelope.data == null) {
                @Suppress("CAST_NEVER_SUCCEEDS")
                return ApiResult.Success(Unit as RegisterResponse)
            }
            // Missing error fields fall back to defaults, so appErrorFromServer always gets
            // non-null strings.
            val name = envelope.error?.name ?: "UNKNOWN_ERROR"
            val message = envelope.error?.message ?: "Erreur inconnue."
            val appError = appErrorFromServer(name, message)
            // Une session absente ou refusee est signalee au reste de l'application
            if (appError is AppError.NoSession ||
                appError is AppError.InvalidSession ||
                appError is AppError.NotAuthorized
            ) {
                // Only these three session errors notify the bus; every other server error just
                // becomes a Failure.
                SessionInvalidationBus.notifyInvalid()
            }
            ApiResult.Failure(appError)
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
