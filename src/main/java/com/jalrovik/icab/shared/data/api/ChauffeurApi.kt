/*
 * Maps each driver action to one request on the shared ApiClient, which turns the server envelope
 * into an ApiResult. Reads use get, with page and limit sent as string query parameters. State
 * changes use post. When the server needs no data, the body is an empty JSON object. complete
 * sends the current instant as an ISO-8601 string. Each action returns the updated Course.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.CompleteCourseBody
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.DashboardChauffeur
import com.jalrovik.icab.shared.data.model.ModePaiementBody
import com.jalrovik.icab.shared.data.model.StaffCoursesPage
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject

/** Endpoints du chauffeur ; chaque action renvoie la course mise à jour. */
class ChauffeurApi(private val client: ApiClient) {

    /** GET /dashboard */
    suspend fun dashboard(): ApiResult<DashboardChauffeur> = client.get("/dashboard")

    /** GET /courses?page=&limit= */
    suspend fun courses(page: Int, limit: Int): ApiResult<StaffCoursesPage> =
        client.get("/courses", mapOf("page" to page.toString(), "limit" to limit.toString()))

    /**
     * GET /courses/{id}; the id is placed in the path as given.
     */
    suspend fun course(id: String): ApiResult<Course> = client.get("/courses/$id")

    /** Arrivé au point de prise en charge. */
    suspend fun waiting(id: String): ApiResult<Course> = client.post("/courses/$id/waiting", JsonObject(emptyMap()))

    /**
     * Marks the course as started; the empty JSON object keeps the POST a JSON request like the
     * others.
     */
    suspend fun start(id: String): ApiResult<Course> = client.post("/courses/$id/start", JsonObject(emptyMap()))

    /** Termine la course à l'heure actuelle. */
    suspend fun complete(id: String): ApiResult<Course> =
        client.post("/courses/$id/complete", CompleteCourseBody(endDateTime = Clock.System.now().toString()))

    /**
     * Sends mode as the only field of ModePaiementBody.
     */
    suspend fun setModePaiement(id: String, mode: String): ApiResult<Course> =
        client.post("/courses/$id/mode-paiement", ModePaiementBody(mode))
}
