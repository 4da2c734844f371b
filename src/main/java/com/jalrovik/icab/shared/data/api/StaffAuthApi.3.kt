package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.StaffUser
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import java.io.IOException
import kotlinx.serialization.SerializationException

class StaffAuthApi(
    private val client: ApiClient
) {
    /**
     * Returns the current connected staff account from `/me`.
     *
     * A body that cannot be decoded gives an [AppError.Server] with the HTTP
     * status. A server error of type [AppError.NoSession],
     * [AppError.InvalidSession] or [AppError.NotAuthorized] is notified on the
     * [SessionInvalidationBus].
     */
    suspend fun me(): ApiResult<StaffUser> {
        return try {
            val response: HttpResponse = client.httpClient.get(ApiConfig.apiUrl("/me"))
            // Decoding failures are caught here, not by the SerializationException branch below,
            // so an undecodable body always reports the HTTP status as a server error.
            val envelope: ApiEnvelope<StaffUser> = try {
                response.body()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})")
                )
            }
            when {
                envelope.success && envelope.data != null -> ApiResult.Success(envelope.data)
                envelope.success -> {
                    // Success without payload: Unit stands in for the data; the cast
                    // fails and ends in the unexpected-error branch below.
                    ApiResult.Success(Unit as StaffUser)
                }
                else -> {
                    // A failed envelope with no error object still goes through
                    // appErrorFromServer, using the fallback name and message.
                    val error = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue."
                    )
                    // Only these three session errors reach the bus; any other server error is
                    // returned without notifying it.
                    if (error is AppError.NoSession || error is AppError.InvalidSession ||
                        error is AppError.NotAuthorized
                    ) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(error)
                }
            }
        } catch (e: IOException) {
            // Reached by network failures of the request itself, since body decoding handles its
            // own errors above.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

}
