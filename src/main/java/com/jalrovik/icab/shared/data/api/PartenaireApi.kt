/*
 * Calls the partner portal endpoints through the shared HTTP client and turns their failures into
 * ApiResult values. Each of the three methods runs the same three stages: send the GET, decode the
 * body as an ApiEnvelope, then map the envelope's success flag and data to Success or Failure.
 * Transport exceptions become network, parsing or unexpected errors, and an undecodable body
 * becomes a Server error that quotes the HTTP status. When a server error maps to NoSession,
 * InvalidSession or NotAuthorized, SessionInvalidationBus is notified before the failure is
 * returned. The methods differ only in path, payload type and how a successful envelope without
 * data is treated.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.data.model.StaffVehicule
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Endpoints du portail partenaire.
 */
class PartenaireApi(private val client: ApiClient) {

    /**
     * Vue d'ensemble (`/dashboard`).
     */
    suspend fun dashboard(): ApiResult<DashboardPartenaire> {
        val response = try {
            // The catches run in order, so IOException and SerializationException are classified
            // before the Throwable fallback turns anything else into an unexpected error.
            client.httpClient.get(ApiConfig.apiUrl("/dashboard"))
        } catch (e: IOException) {
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
        val envelope = try {
            // The status code is not checked here, so a non-2xx response that still carries a
            // valid envelope goes through the envelope mapping below.
            response.body<ApiEnvelope<DashboardPartenaire>>()
        } catch (e: Throwable) {
            // Any decoding failure lands here, for example an HTML error page served with status
            // 502 gives "Réponse serveur invalide (HTTP 502)".
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
        }
        return try {
            val data = envelope.data
            // Success requires both the flag and a non-null payload; the two other branches split
            // on the flag alone.
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success) {
                // A successful envelope without data yields a DashboardPartenaire built from its
                // default constructor rather than a failure.
                ApiResult.Success(DashboardPartenaire())
            } else {
                // Missing error fields fall back to UNKNOWN_ERROR and a generic message, so the
                // mapping always receives two strings.
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue."
                )
                // Une erreur de session invalide la session locale
                if (appError is AppError.NoSession || appError is AppError.InvalidSession || appError is AppError.NotAuthorized) {
                    // The notification happens before the failure is returned, so listeners can
                    // drop the local session while the caller handles the error.
                    SessionInvalidationBus.notifyInvalid()
                }
                ApiResult.Failure(appError)
            }
        } catch (e: IOException) {
            // These catches cover exceptions raised while mapping the envelope, including from
            // appErrorFromServer, with the same classification as the request stage.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    /** Vehicules du partenaire (`/vehicules`). */
    suspend fun vehicules(): ApiResult<List<StaffVehicule>> {
        val response = try {
            client.httpClient.get(ApiConfig.apiUrl("/vehicules"))
        } catch (e: IOException) {
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
        val envelope = try {
            response.body<ApiEnvelope<List<StaffVehicule>>>()
        } catch (e: Throwable) {
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
        }
        return try {
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success) {
                // A successful envelope with null data reads as a partner with no vehicles.
                ApiResult.Success(emptyList())
            } else {
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue."
                )
                // Une erreur de session invalide la session locale
                if (appError is AppError.NoSession || appError is AppError.InvalidSession || appError is AppError.NotAuthorized) {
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

    /**
     * Detail d'un vehicule (`/vehicules/{id}`, lecture seule).
     */
    suspend fun vehicule(id: String): ApiResult<StaffVehicule> {
        val response = try {
            // The id is interpolated into the path as given, with no encoding or emptiness check
            // in this method.
            client.httpClient.get(ApiConfig.apiUrl("/vehicules/$id"))
        } catch (e: IOException) {
            return ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            return ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            return ApiResult.Failure(unexpectedAppError(e))
        }
        val envelope = try {
            response.body<ApiEnvelope<StaffVehicule>>()
        } catch (e: Throwable) {
            return ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
        }
        return try {
            val data = envelope.data
            if (envelope.success && data != null) {
                ApiResult.Success(data)
            } else if (envelope.success) {
                // Unlike the dashboard and list calls, a success without data is a failure here,
                // since there is no default vehicle; a 200 response gives "Réponse serveur
                // invalide (HTTP 200)".
                ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
            } else {
                val appError = appErrorFromServer(
                    envelope.error?.name ?: "UNKNOWN_ERROR",
                    envelope.error?.message ?: "Erreur inconnue."
                )
                // Une erreur de session invalide la session locale
                if (appError is AppError.NoSession || appError is AppError.InvalidSession || appError is AppError.NotAuthorized) {
                    // Same session invalidation rule as the other two endpoints.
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
}
