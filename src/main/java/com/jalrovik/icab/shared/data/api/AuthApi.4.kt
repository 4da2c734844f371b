package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.LoginRequest
import com.jalrovik.icab.shared.data.model.LoginResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerializationException
import java.io.IOException

class AuthApi(
    private val client: ApiClient = ApiClient(),
) {
    // Signs in with a phone number and password; the JSON envelope, or any failure, is mapped to an ApiResult.
    suspend fun login(telephone: String, password: String): ApiResult<LoginResponse> {
        // Every throwable raised here ends as a Failure, so login never throws to its caller.
        return try {
            val response: HttpResponse = client.httpClient.post(ApiConfig.apiUrl("/auth/login")) {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(telephone = telephone, password = password))
            }
            // A body that cannot be read as an envelope is reported with the HTTP status.
            val envelope = try {
                response.body<ApiEnvelope<LoginResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            val data = envelope.data
            when {
                envelope.success && data != null -> ApiResult.Success(data)
                envelope.success && data == null ->
                    ApiResult.Success(@Suppress("CAST_NEVER_SUCCEEDS") (Unit as LoginResponse))
                else -> {
                    // A failed envelope with no error block still yields a Failure, using these
                    // fallback name and message.
                    val name = envelope.error?.name ?: "UNKNOWN_ERROR"
                    val message = envelope.error?.message ?: "Erreur inconnue."
                    val appError = appErrorFromServer(name, message)
                    // Session-related errors tell the rest of the app that the session is no longer valid.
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
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

}
