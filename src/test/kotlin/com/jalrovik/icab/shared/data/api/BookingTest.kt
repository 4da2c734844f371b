/*
 * Runs one client journey against the test backend through a single ClientApp and its HTTP client.
 * It reads the service and vehicle catalogue with its fee rules, then geocodes and routes between
 * two places. A guest with an SMS-verified token books until refused, then a signed-in client
 * books, checks the pricing and cancels once. The steps share the app's session, so their order
 * matters: the guest bookings run before signIn, and the second cancel targets the course the
 * first one already cancelled.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.ClientApp
import com.jalrovik.icab.shared.bookingRequest
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.COURSE_CANCELLED
import com.jalrovik.icab.shared.core.COURSE_CONFIRMED
import com.jalrovik.icab.shared.data.model.effectiveFeeRange
import com.jalrovik.icab.shared.data.model.isServiceActif
import com.jalrovik.icab.shared.data.model.montantPour
import com.jalrovik.icab.shared.data.model.tvaMontant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import stub.Store

class BookingTest {
    /**
     * Unwraps a Success, or fails the test with the actual Failure in the message, so each API
     * call stays on one line.
     */
    private fun <T> ApiResult<T>.ok(): T = assertIs<ApiResult.Success<T>>(this).data

    @Test
    fun `un invité puis un client réservent une course, le client l'annule une seule fois`() = runBlocking {
        val app = ClientApp()
        val c = app.client
        val services = ServicesApi(c).list("COURSE").ok()
        assertEquals(listOf("svc-ville", "svc-aeroport"), services.map { it.id })
        // The destructuring relies on the order asserted just above: the city service first, the
        // airport service second.
        val (ville, aeroport) = services
        val vehicules = VehiculesApi(c).list("COURSE").ok()
        assertEquals(listOf("veh-0001", "veh-0002"), vehicules.map { it.id })
        // The two vehicles price the city service differently, which is why the city fee range
        // below spans 1500 to 2000.
        assertEquals(listOf(1500.0, 2000.0), vehicules.map { it.montantPour(ville) })
        assertFalse(vehicules[1].isServiceActif(aeroport))
        assertEquals(1500.0 to 2000.0, effectiveFeeRange(ville, vehicules))
        // veh-0002 is not active for the airport service, so only veh-0001's price counts and the
        // range collapses to 5000 to 5000.
        assertEquals(5000.0 to 5000.0, effectiveFeeRange(aeroport, vehicules))

        // The search is expected to ignore case and to return exactly one match; single() fails
        // the test on zero or several results.
        val depart = GeocodeApi(c).search("grand MARCHE").ok().single()
        val arrivee = GeocodeApi(c).search("aeroport", limit = 1).ok().single()
        assertEquals("Aéroport International Diori Hamani, Route de l'Aéroport, Aéroport, Niamey", arrivee.display_name)
        // Reverse lookup of a point near the market; only the part of the display name before the
        // first comma is compared.
        assertEquals("Grand Marché", GeocodeApi(c).reverse(13.5140, 2.1100).ok().display_name.substringBefore(","))
        val route = RoutingApi(c).route(depart.lat.toDouble(), depart.lon.toDouble(), arrivee.lat.toDouble(), arrivee.lon.toDouble()).ok()
        // The distance is compared with a 0.01 km tolerance, while the duration is an exact whole
        // number of minutes.
        assertEquals(8.75, route.distanceKm, 0.01)
        assertEquals(21, route.durationMinutes)

        // Invité : numéro vérifié par SMS, au plus MAX_COURSES_SANS_COMPTE courses sans compte.
        val auth = AuthApi(c)
        auth.sendOtp("+22799000101").ok()
        // Store.lastSms holds the code the stub backend sent to each number; getValue throws if
        // nothing was sent to this one.
        val token = auth.verifyOtp("+22799000101", Store.lastSms.getValue("+22799000101")).ok().token
        app.book("svc-aeroport", otpToken = token)
        app.book(otpToken = token)
        // The third booking with the same guest token must be refused with CompteRequis, after the
        // two bookings above succeeded.
        val refused = assertIs<ApiResult.Failure>(app.courses.create(token, bookingRequest(ville.id))).error
        assertIs<AppError.CompteRequis>(refused)

        app.signIn()
        // Once signed in, no OTP token is passed; the client on the course is the signed-in
        // account, as the telephone check below shows.
        val id = app.courses.create("", bookingRequest(ville.id, "veh-0002")).ok().courseId!!
        val course = app.courses.getById(id).ok()
        assertEquals(COURSE_CONFIRMED, course.status)
        assertEquals("+22790000001", course.client?.telephone)
        // Worked amounts: HT 2000 is veh-0002's city price, TVA 380 is 19% of 2000, and TTC 2380
        // is 2000 + 380.
        assertEquals(2000.0, course.montantHT)
        assertEquals(380.0, course.tvaMontant)
        assertEquals(2380.0, course.montantTTC)

        assertEquals(true, app.courses.cancel(id, "Plus besoin").ok().cancelled)
        // Cancelling an already cancelled course must fail with InvalidEntries rather than report
        // success a second time.
        assertIs<AppError.InvalidEntries>(assertIs<ApiResult.Failure>(app.courses.cancel(id)).error)
        val cancelled = app.courses.getById(id).ok()
        assertEquals(COURSE_CANCELLED, cancelled.status)
        // The reason given to the first cancel is stored on the course.
        assertEquals("Plus besoin", cancelled.messageAnnulation)
        app.signOut()
    }
}
