package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.ChangePasswordBody
import com.jalrovik.icab.shared.data.model.GenericSuccess

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException

import kotlinx.serialization.SerializationException

/**
 * Every outcome of changePassword is returned as an ApiResult rather than thrown.
 */
class StaffAuthApi(private val client: ApiClient) {

    /**
     * Modifie le mot de passe de l'agent connecté.
     *
     * ## Cas traités
     *
     * | Cas | Résultat |
     * |---|---|
     * | Succès | [ApiResult.Success] |
     * | Erreur renvoyée par le serveur | [ApiResult.Failure] |
     * | Réponse illisible | [ApiResult.Failure] ([AppError.Server]) |
     * | Échec de connexion | [ApiResult.Failure] |
     * | Mauvais format de réponse | [ApiResult.Failure] |
     */
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
    ): ApiResult<GenericSuccess> {
        return try {
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/me/password")) {
                contentType(ContentType.Application.Json)
                setBody(ChangePasswordBody(currentPassword, newPassword))
            }

            // Any failure to decode the body, including a serialization error, ends here as
            // AppError.Server with the HTTP status, so the SerializationException branch below
            // only covers failures outside this block.
            val envelope = try {
                response.body<ApiEnvelope<GenericSuccess>>()
            } catch (_: Throwable) {
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }

            val data = envelope.data
            when {
                envelope.success && data != null -> ApiResult.Success(data)
                // Succès sans données.
                @Suppress("CAST_NEVER_SUCCEEDS")
                envelope.success -> ApiResult.Success(Unit as GenericSuccess)
                else -> {
                    // A missing error object or field falls back to a default name and message, so
                    // a failed envelope always yields an AppError.
                    val appError = appErrorFromServer(
                        envelope.error?.name ?: "UNKNOWN_ERROR",
                        envelope.error?.message ?: "Erreur inconnue.",
                    )
                    // Only these three session errors trigger an invalidation broadcast; other
                    // server errors are returned without notifying the bus.
                    if (appError is AppError.NoSession || appError is AppError.InvalidSession || appError is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(appError)
                }
            }
        } catch (e: IOException) {
            // Connection failures thrown by the request itself land here, not in the decoding
            // catch above.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

}
