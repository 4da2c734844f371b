package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ExchangePairingRequest
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

class StaffAuthApi(private val client: ApiClient) {
    /**
     * Posts the pairing `sessionId` to the exchange endpoint and maps the envelope
     * reply, or any network, parsing or unexpected failure, to an [ApiResult].
     */
    suspend fun exchangePairing(sessionId: String): ApiResult<RoleLoginResponse> {
        return try {
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/exchange")) {
                contentType(ContentType.Application.Json)
                setBody(ExchangePairingRequest(sessionId = sessionId))
            }
            // Catching Throwable here keeps body-decoding errors out of the outer
            // SerializationException branch, so they surface as Server errors carrying the HTTP
            // status.
            val envelope = try {
                response.body<ApiEnvelope<RoleLoginResponse>>()
            } catch (e: Throwable) {
                // A body that cannot be read is reported together with the HTTP status.
                return ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            val data = envelope.data
            when {
                envelope.success && data != null -> ApiResult.Success(data)
                // An empty success payload only fits Unit results; here the cast fails.
                envelope.success -> ApiResult.Success(Unit as RoleLoginResponse)
                else -> {
                    // A failure envelope with no error object, or missing fields, still maps to an
                    // AppError through these fallbacks.
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    val appError = appErrorFromServer(name, message)
                    // Only these three session errors broadcast invalidation before the Failure is
                    // returned; any other server error is returned without notifying listeners.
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
            // These catches must stay before the Throwable catch, or network and parsing failures
            // would be reported as unexpected.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
