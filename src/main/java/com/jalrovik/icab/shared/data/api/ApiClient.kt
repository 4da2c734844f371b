package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Client HTTP partagé : moteur CIO, JSON via [sharedJson], pas d'exception sur les statuts
 * d'erreur, et `Authorization: Bearer` dès que [BearerTokenCache] tient un jeton.
 */
class ApiClient(
    val httpClient: HttpClient = HttpClient(CIO) {
        expectSuccess = false
        // Le flux temps réel reste ouvert toute la session : aucun délai moteur ne doit le couper.
        engine { requestTimeout = 0 }
        install(ContentNegotiation) { json(sharedJson) }
        // Relu à chaque requête : un jeton posé juste avant l'appel part avec lui.
        defaultRequest { BearerTokenCache.token?.let { bearerAuth(it) } }
    },
) {
    /** GET [path] avec les paramètres [query] ; lit l'enveloppe du serveur. */
    suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): ApiResult<T> =
        envelope { httpClient.get(ApiConfig.apiUrl(path)) { query.forEach { (k, v) -> parameter(k, v) } } }

    /** POST JSON de [body] sur [path] ; lit l'enveloppe du serveur. */
    suspend inline fun <reified T, reified B : Any> post(path: String, body: B): ApiResult<T> =
        envelope {
            httpClient.post(ApiConfig.apiUrl(path)) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }

    /**
     * Même lecture que les appels écrits à la main : corps illisible → [AppError.Server] avec le
     * statut HTTP ; enveloppe en échec → [appErrorFromServer], et les erreurs de session
     * notifient [SessionInvalidationBus].
     */
    @PublishedApi
    internal suspend inline fun <reified T> envelope(send: () -> HttpResponse): ApiResult<T> = try {
        val response = send()
        val envelope = try {
            response.body<ApiEnvelope<T>>()
        } catch (e: Throwable) {
            null
        }
        val data = envelope?.data
        when {
            envelope == null ->
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            envelope.success && data != null -> ApiResult.Success(data)
            envelope.success -> ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            else -> {
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue.",
                )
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
