package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.call.body
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Only code in the same module can construct this class.
 */
class AuthApi internal constructor(
    private val client: ApiClient,
) {
    // Posts the pairing approval, reads the wrapped response and maps the
    // outcome to a success or a typed failure.
    suspend fun approvePairing(
        sessionId: String,
        selectedNumber: Int?,
        qrToken: String?,
    ): ApiResult<PairingActionResponse> =
        runCatching<ApiResult<PairingActionResponse>> {
            // Network failures during the request surface as IOException and are mapped in
            // getOrElse.
            val response = client.httpClient.post(ApiConfig.apiUrl("/auth/pairing/approve")) {
                contentType(ContentType.Application.Json)
                setBody(
                    ApprovePairingRequest(
                        sessionId = sessionId,
                        selectedNumber = selectedNumber,
                        qrToken = qrToken,
                    ),
                )
            }
            // A body that cannot be decoded is reported with the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<PairingActionResponse>>()
            } catch (e: Throwable) {
                // This returns from runCatching, so a decode failure never reaches the
                // SerializationException branch below.
                return@runCatching ApiResult.Failure(
                    AppError.Server("R\u00e9ponse serveur invalide (HTTP " + response.status.value + ")"),
                )
            }
            if (envelope.success && envelope.data != null) {
                ApiResult.Success(envelope.data)
            } else if (envelope.success && envelope.data == null) {
                ApiResult.Success(Unit as PairingActionResponse)
            } else {
                val err = envelope.error
                // An error block that is missing, or missing a field, still yields a typed error
                // through the default name and message.
                val appErr = appErrorFromServer(
                    err?.name ?: "UNKNOWN_ERROR",
                    err?.message ?: "Erreur inconnue.",
                )
                // Only the session and authorization errors notify the invalidation bus, and they
                // do so before the failure is returned; any other server error is returned without
                // notifying.
                if (appErr is AppError.NoSession ||
                    appErr is AppError.InvalidSession ||
                    appErr is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appErr)
            }
        }.getOrElse { throwable ->
            ApiResult.Failure(
                when (throwable) {
                    is IOException -> networkAppError(throwable)
                    is SerializationException -> parsingAppError(throwable)
                    else -> unexpectedAppError(throwable)
                },
            )
        }

}
