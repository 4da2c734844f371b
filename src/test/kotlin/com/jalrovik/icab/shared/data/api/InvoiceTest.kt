/*
 * Books an airport course as a signed-in client and checks its tax line and its driver and vehicle
 * details. It then shows that the invoice exists only once the course is paid. Before that, the
 * download fails with a Server error whose message mentions 404. After a driver device runs the
 * course to paid through StaffKit, both the API download and the raw invoice URL serve a PDF.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.ClientApp
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.chauffeurInfo
import com.jalrovik.icab.shared.data.model.collectes
import com.jalrovik.icab.shared.data.model.tvaMontant
import com.jalrovik.icab.shared.data.model.tvaRate
import com.jalrovik.icab.shared.data.model.vehiculeInfo
import com.jalrovik.icab.shared.presentation.staff.StaffKit
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class InvoiceTest {
    @Test
    fun `une course terminée a sa facture PDF et ses lignes de taxe`() = runBlocking {
        val app = ClientApp().signIn()
        val id = app.book("svc-aeroport", "veh-0001")
        val course = assertIs<ApiResult.Success<Course>>(app.courses.getById(id)).data
        // 950 at a 19% rate means a 5000 base, since 5000 × 0.19 = 950, which matches the airport
        // price seen in the booking test.
        assertEquals(950.0, course.tvaMontant)
        assertEquals(19.0, course.tvaRate)
        assertEquals(listOf("TVA"), course.collectes.map { it.code })
        assertEquals("Ibrahim Salifou", course.chauffeurInfo?.noms)
        assertEquals("8A-1234-NE", course.vehiculeInfo?.plaque)

        val refused = assertIs<ApiResult.Failure>(app.courses.downloadInvoice(id))
        // The failure must be a Server error carrying the HTTP status in its user message, not a
        // decoding or network error.
        assertContains(assertIs<AppError.Server>(refused.error).userMessage, "404")

        // Le chauffeur mène la course jusqu'au paiement, depuis son appareil.
        val chauffeur = StaffAuthApi(ApiClient()).login("chauffeur1", "chauffeur123").getOrNull()!!
        StaffKit.runToPaid(ChauffeurApi(StaffKit.device(chauffeur.token)), id)
        val pdf = assertIs<ApiResult.Success<ByteArray>>(app.courses.downloadInvoice(id)).data
        // Only the PDF signature in the first four bytes is checked, not the content.
        assertEquals("%PDF", pdf.decodeToString(0, 4))
        // L'URL donnée à un lecteur externe sert le même document.
        assertEquals("%PDF", app.client.httpClient.get(app.courses.invoiceUrlFor(id)).readRawBytes().decodeToString(0, 4))
        app.signOut()
    }
}
