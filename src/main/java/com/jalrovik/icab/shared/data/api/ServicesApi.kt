package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.Service
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.encodeURLParameter
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Client HTTP typé pour les services Icab.
 *
 * Le backend répond avec une enveloppe [ApiEnvelope] (`success`, `data`, `error`).
 */
class ServicesApi(private val client: ApiClient) {

    /**
     * Retourne les services, filtrables optionnellement par catégorie.
     *
     * Route : GET /services[?categorie=…] → [ApiEnvelope]<List<Service>>
     *
     * Les erreurs réseau, de décodage et inattendues sont converties en [AppError] ;
     * une session absente, invalide ou non autorisée est signalée au [SessionInvalidationBus].
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun list(categorie: String? = null): ApiResult<List<Service>> {
        // A null or blank category fetches every service. The value is URL-encoded so that
        // characters such as & or = stay inside the single query parameter.
        val path = if (categorie.isNullOrBlank()) "/services" else "/services?categorie=${categorie.encodeURLParameter()}"
        return try {
            val response: HttpResponse = client.httpClient.get(ApiConfig.apiUrl(path))
            // Any failure while decoding the body returns at once from list as a Server error that
            // carries the HTTP status. Because of this, the outer SerializationException branch
            // never sees errors from decoding the body.
            val envelope: ApiEnvelope<List<Service>> = try {
                response.body()
            } catch (e: Throwable) {
                return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            }
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success) {
                ApiResult.Success(emptyList())
            } else {
                // A missing error object or missing fields fall back to fixed strings, so
                // appErrorFromServer always receives non-null values.
                val nom = envelope.error?.name ?: "UNKNOWN_ERROR"
                val message = envelope.error?.message ?: "Erreur inconnue."
                val error = appErrorFromServer(nom, message)
                // Only these three session errors reach the bus. The handler runs before the
                // Failure is returned.
                if (error is AppError.NoSession ||
                    error is AppError.InvalidSession ||
                    error is AppError.NotAuthorized
                ) {
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(error)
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
