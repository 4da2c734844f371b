package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.LogoutResponse
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.SerializationException
import java.io.IOException

/**
 * Holds the logout call, which posts to the logout endpoint and turns the
 * server envelope into an ApiResult.
 */
class AuthApi(
    private val client: ApiClient,
) {
    /**
     * Every outcome, including network and decoding failures, comes back as an ApiResult, so
     * callers never need their own try block.
     */
    suspend fun logout(): ApiResult<LogoutResponse> =
        try {
            val headers = emptyMap<String, String>()
            val builder = HttpRequestBuilder()
            builder.url(ApiConfig.apiUrl("/auth/logout"))
            // The header map is empty, so this loop adds no headers to the request.
            headers.forEach { (k, v) -> builder.header(k, v) }
            builder.method = HttpMethod.Post
            val response = HttpStatement(builder, client.httpClient).execute()
            // A body that cannot be decoded is reported as an invalid server response.
            val envelope = try {
                response.body<ApiEnvelope<LogoutResponse>>()
            } catch (parse: Throwable) {
                null
            }
            if (envelope == null) {
                // Without an envelope, only the HTTP status is left to report; a 502 page with no
                // JSON gives "(HTTP 502)".
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success) {
                // data peut etre absent en cas de succes.
                @Suppress("UNCHECKED_CAST")
                ApiResult.Success(Unit as LogoutResponse)
            } else {
                val err = envelope.error
                // A missing error name or message falls back to UNKNOWN_ERROR and a generic
                // message, so appErrorFromServer always gets non-null text.
                val appError = appErrorFromServer(err?.name ?: "UNKNOWN_ERROR", err?.message ?: "Erreur inconnue.")
                if (appError is AppError.NoSession ||
                    appError is AppError.InvalidSession ||
                    appError is AppError.NotAuthorized
                ) {
                    // Le serveur refuse deja la session : informer immediatement les composants reactifs.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            // The specific catches must stay above the Throwable one, or network and parsing
            // errors would be reported as unexpected.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
}
