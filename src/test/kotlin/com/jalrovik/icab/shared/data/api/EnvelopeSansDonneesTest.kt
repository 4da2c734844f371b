/*
 * Points several API classes at a mock engine that answers every request with the same data-less
 * success envelope, then checks what each endpoint makes of it. Lists come back empty and
 * acknowledgements come back as if the action happened. Paging echoes the requested page. Calls
 * that must return an entity fail with one fixed Server error.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.bookingRequest
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.PaginationInfo
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/**
 * Serveur qui répond `{"success":true}` sans `data` : les listes arrivent vides, un accusé vaut
 * son action, et une réponse qui devait porter des données est invalide, pas « inattendue ».
 */
class EnvelopeSansDonneesTest {
    /**
     * The mock ignores the method and path, so every endpoint gets the same body; sharedJson is
     * installed so decoding uses the same Json settings the API classes rely on.
     */
    private val client = ApiClient(HttpClient(MockEngine {
        respond("""{"success":true}""", HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
    }) { install(ContentNegotiation) { json(sharedJson) } })

    @Test
    fun `un succès sans données`() = runBlocking {
        assertEquals(ApiResult.Success(emptyList()), PartenaireApi(client).vehicules())
        assertEquals(ApiResult.Success(emptyList()), ServicesApi(client).list("COURSE"))
        assertEquals(ApiResult.Success(OtpSendResponse(sent = true)), AuthApi(client).sendOtp("+22790000001"))
        val courses = CoursesApi(client)
        // The expected PaginationInfo echoes the requested page 2 next to 10 and two zero counts,
        // with no course in the list.
        assertEquals(ApiResult.Success(CoursesPage(emptyList(), PaginationInfo(2, 10, 0, 0))), courses.list(page = 2))
        // A position report without data decodes to the response's default values.
        assertEquals(ApiResult.Success(PositionReportResponse()), courses.reportPosition(13.51, 2.11))
        assertEquals(ApiResult.Success(CancelCourseResponse(cancelled = true)), courses.cancel("c-1"))

        // The same Failure value is expected for all three calls, so the message must not depend
        // on the endpoint or on the entity type.
        val invalide = ApiResult.Failure(AppError.Server("Réponse serveur invalide (HTTP 200)"))
        assertEquals(invalide, courses.getById("c-1"))
        assertEquals(invalide, courses.create("", bookingRequest("svc-ville")))
        // The staff login goes through the same mock, so it too gets an envelope without a token.
        assertEquals(invalide, StaffAuthApi(client).login("chauffeur1", "chauffeur123"))
    }
}
