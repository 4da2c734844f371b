/*
 * Wraps the course endpoints of the backend behind suspend methods that never throw and always
 * return an ApiResult. Five of them (list, getById, create, reportPosition, cancel) follow the
 * same path: build the request on client.httpClient, decode the body as an ApiEnvelope, then turn
 * the envelope into Success or Failure. When the server reports a session or authorization error,
 * SessionInvalidationBus.notifyInvalid() is raised before the failure is returned. downloadInvoice
 * skips the envelope and returns raw bytes, judging only the HTTP status. Transport, parsing and
 * other exceptions are each mapped to their own AppError.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.appErrorFromServer
import com.jalrovik.icab.shared.data.model.ApiEnvelope
import com.jalrovik.icab.shared.data.model.CancelCourseRequest
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.CreateCourseResponse
import com.jalrovik.icab.shared.data.model.PaginationInfo
import com.jalrovik.icab.shared.data.model.PositionReportRequest
import com.jalrovik.icab.shared.data.model.PositionReportResponse

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import kotlinx.serialization.SerializationException

/**
 * `CoursesApi` — surface réseau de gestion des courses.
 */
public class CoursesApi(private val client: ApiClient) {

    // ─── List ────────────────────────────────────────────────────────────────

    /**
     * `GET /courses?page=&limit=&status=`
     *
     * @param page numéro de page. Défaut 1.
     * @param limit nombre d'éléments par page. Défaut 10.
     * @param status filtre optionnel, omis de la requête si `null`.
     */
    public suspend fun list(
        page: Int = 1,
        limit: Int = 10,
        status: String? = null,
    ): ApiResult<CoursesPage> {
        // The query is collected in a map first so that status is added only when it is non-null;
        // list(page = 2, limit = 20) sends page=2&limit=20 with no status key.
        val query = buildMap {
            put("page", page.toString())
            put("limit", limit.toString())
            if (status != null) put("status", status)
        }
        return try {
            val response = client.httpClient.get(ApiConfig.apiUrl("/courses")) {
                // Each entry becomes a URL query parameter; the values are already strings, so
                // page and limit go out as their decimal text.
                query.forEach { (k, v) -> parameter(k, v) }
            }
            // Any Throwable while decoding is caught here, not by the outer catches, so a body
            // that is not a valid envelope becomes a Server error that carries the HTTP status.
            val env = try {
                response.body<ApiEnvelope<CoursesPage>>()
            } catch (e: Throwable) {
                // This return leaves list itself, not just the inner try expression, so the when
                // below runs only on a decoded envelope.
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            when {
                env.success && env.data != null -> ApiResult.Success(env.data)
                // A successful envelope with no data gives an empty page that echoes the requested
                // paging: list(page = 3, limit = 10) yields PaginationInfo(3, 10, 0, 0) and no
                // courses.
                env.success && env.data == null -> ApiResult.Success(
                    CoursesPage(emptyList(), PaginationInfo(page, limit, 0, 0)),
                )
                else -> {
                    // Missing error details fall back to a generic code and message, so
                    // appErrorFromServer always receives two non-null strings.
                    val code = env.error?.name ?: "UNKNOWN_ERROR"
                    val msg = env.error?.message ?: "Erreur inconnue."
                    val err = appErrorFromServer(code, msg)
                    // Only these three error kinds notify the session bus; any other server error
                    // is returned without touching session state.
                    if (err is AppError.NoSession || err is AppError.InvalidSession || err is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(err)
                }
            }
        } catch (e: IOException) {
            // The catch order matters: IOException and SerializationException come before the
            // Throwable catch-all, which would otherwise take them first.
            ApiResult.Failure(networkAppError(e))
        } catch (e: SerializationException) {
            ApiResult.Failure(parsingAppError(e))
        } catch (e: Throwable) {
            // The last catch turns anything else into a failure, so callers see no exceptions from
            // this method.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }

    // ─── Detail ──────────────────────────────────────────────────────────────

    /**
     * `GET /courses/:id`
     */
    public suspend fun getById(id: String): ApiResult<Course> {
        return try {
            // The id is placed into the path as given, with no escaping in this method.
            val response = client.httpClient.get(ApiConfig.apiUrl("/courses/$id"))
            val env = try {
                response.body<ApiEnvelope<Course>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            when {
                env.success && env.data != null -> ApiResult.Success(env.data)
                // Unlike list, a successful envelope without a course is a failure, because no
                // default Course is built here.
                env.success && env.data == null -> ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
                else -> {
                    val code = env.error?.name ?: "UNKNOWN_ERROR"
                    val msg = env.error?.message ?: "Erreur inconnue."
                    val err = appErrorFromServer(code, msg)
                    if (err is AppError.NoSession || err is AppError.InvalidSession || err is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(err)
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

    // ─── Create ──────────────────────────────────────────────────────────────

    /**
     * `POST /courses` — création d'une course.
     *
     * @param otpToken token OTP, envoyé dans l'en-tête `X-OTP-Token`.
     */
    public suspend fun create(
        otpToken: String,
        request: CreateCourseRequest,
    ): ApiResult<CreateCourseResponse> {
        return try {
            val response = client.httpClient.post(ApiConfig.apiUrl("/courses")) {
                // The content type, the OTP header and the serialized request body must all be set
                // inside this builder for the POST to carry them.
                contentType(ContentType.Application.Json)
                header("X-OTP-Token", otpToken)
                setBody(request)
            }
            val env = try {
                response.body<ApiEnvelope<CreateCourseResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            when {
                env.success && env.data != null -> ApiResult.Success(env.data)
                // A created course with no response data is reported as an invalid server reply
                // and carries the HTTP status.
                env.success && env.data == null -> ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"))
                else -> {
                    val code = env.error?.name ?: "UNKNOWN_ERROR"
                    val msg = env.error?.message ?: "Erreur inconnue."
                    val err = appErrorFromServer(code, msg)
                    if (err is AppError.NoSession || err is AppError.InvalidSession || err is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(err)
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

    /**
     * `POST /position` — envoi de la position du client.
     *
     * @param accuracy  Précision GPS (optionnel).
     * @param heading   Cap (optionnel).
     * @param speed     Vitesse (optionnel).
     */
    public suspend fun reportPosition(
        latitude: Double,
        longitude: Double,
        accuracy: Double? = null,
        heading: Double? = null,
        speed: Double? = null,
    ): ApiResult<PositionReportResponse> {
        return try {
            // Every optional field is passed straight into PositionReportRequest; a null accuracy,
            // heading or speed stays null in the request object.
            val response = client.httpClient.post(ApiConfig.apiUrl("/position")) {
                contentType(ContentType.Application.Json)
                setBody(
                    PositionReportRequest(
                        latitude = latitude,
                        longitude = longitude,
                        accuracy = accuracy,
                        heading = heading,
                        speed = speed,
                    ),
                )
            }
            val env = try {
                response.body<ApiEnvelope<PositionReportResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            when {
                env.success && env.data != null -> ApiResult.Success(env.data)
                // An empty successful reply counts as accepted, and callers receive a
                // PositionReportResponse built with its defaults.
                env.success && env.data == null -> ApiResult.Success(PositionReportResponse())
                else -> {
                    val code = env.error?.name ?: "UNKNOWN_ERROR"
                    val msg = env.error?.message ?: "Erreur inconnue."
                    val err = appErrorFromServer(code, msg)
                    if (err is AppError.NoSession || err is AppError.InvalidSession || err is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(err)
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

    /**
     * Chemin relatif du flux d'événements d'une course.
     */
    public fun streamPath(id: String): String = "/courses/$id/stream"

    // ─── Cancel ──────────────────────────────────────────────────────────────

    /**
     * `POST /courses/:id/cancel` — annulation d'une course.
     *
     * @param raison motif optionnel de l'annulation.
     */
    public suspend fun cancel(id: String, raison: String? = null): ApiResult<CancelCourseResponse> {
        return try {
            // The course id becomes part of the cancel path, in the same way as getById.
            val response = client.httpClient.post(ApiConfig.apiUrl("/courses/$id/cancel")) {
                contentType(ContentType.Application.Json)
                // The reason may be null; the request object is still sent, so the body always
                // exists.
                setBody(CancelCourseRequest(raison = raison))
            }
            val env = try {
                response.body<ApiEnvelope<CancelCourseResponse>>()
            } catch (e: Throwable) {
                return ApiResult.Failure(
                    AppError.Server("Réponse serveur invalide (HTTP ${response.status.value})"),
                )
            }
            when {
                env.success && env.data != null -> ApiResult.Success(env.data)
                // A successful reply without data is treated as a confirmed cancellation, so
                // callers can rely on cancelled = true.
                env.success && env.data == null -> ApiResult.Success(
                    CancelCourseResponse(cancelled = true),
                )
                else -> {
                    val code = env.error?.name ?: "UNKNOWN_ERROR"
                    val msg = env.error?.message ?: "Erreur inconnue."
                    val err = appErrorFromServer(code, msg)
                    if (err is AppError.NoSession || err is AppError.InvalidSession || err is AppError.NotAuthorized) {
                        SessionInvalidationBus.notifyInvalid()
                    }
                    ApiResult.Failure(err)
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

    // ─── Invoice ─────────────────────────────────────────────────────────────

    /**
     * URL absolue de la facture PDF (`GET /courses/:id/invoice`).
     */
    public fun invoiceUrlFor(id: String): String =
        ApiConfig.apiUrl("/courses/$id/invoice")

    /**
     * Télécharge les octets bruts du PDF de facture.
     *
     * Un statut non-2xx est remonté comme échec sans tenter de parser le corps.
     */
    public suspend fun downloadInvoice(id: String): ApiResult<ByteArray> {
        return try {
            val response = client.httpClient.get(ApiConfig.apiUrl("/courses/$id/invoice")) {
                // The Accept header asks for PDF; the body is not decoded, so no envelope handling
                // applies to this endpoint.
                header(HttpHeaders.Accept, "application/pdf")
            }
            // Only the status decides the outcome: a 404 reply becomes a Server failure whose
            // message ends with (HTTP 404), and its body is never read.
            if (response.status.isSuccess()) {
                // readBytes loads the whole PDF into memory as one array before it is returned.
                ApiResult.Success(response.readBytes())
            } else {
                ApiResult.Failure(
                    AppError.Server("Téléchargement refusé (HTTP ${response.status.value})"),
                )
            }
        } catch (e: IOException) {
            ApiResult.Failure(networkAppError(e))
        } catch (e: Throwable) {
            // There is no SerializationException branch because nothing is deserialized here; any
            // non-IO error falls into this catch-all.
            ApiResult.Failure(unexpectedAppError(e))
        }
    }
}
