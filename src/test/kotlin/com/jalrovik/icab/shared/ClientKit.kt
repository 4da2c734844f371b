/*
 * Builds a client app against the stub backend. It holds one ApiClient, a SessionManager over
 * freshly cleared storage, the raw AuthApi and CoursesApi, and a lazily built realtime client.
 * Construction starts TestBackend before any request, and TestBackend sets api.baseUrl, which
 * ApiConfig reads on each call. signIn logs in through AuthRepository so the session opens as it
 * does in the app. book creates a fixed course and returns its id. awaitTrue polls non-flow state.
 */
package com.jalrovik.icab.shared

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/** Appli client connectée comme Aïcha (+22790000001), montée comme une appli le ferait. */
class ClientApp {
    val client = ApiClient()
    /**
     * Storage is cleared and the backend started before SessionManager reads storage, so every app
     * starts signed out.
     */
    val session = SessionManager(TestBackend.freshStorage().also { TestBackend.start() })
    val auth = AuthApi(client)
    val courses = CoursesApi(client)
    /**
     * lazy means the SSE client is only created when a test touches realtime.
     */
    val realtime by lazy { ClientRealtime(SseClient(client.httpClient), session, ClientRepository(ClientApi(client), session)) }

    fun signIn() = apply {
        // The login result is ignored here; the check on the next line throws
        // IllegalStateException if no session opened.
        runBlocking { AuthRepository(auth, session).login("+22790000001", "secret123") }
        check(session.state.value is SessionState.Authenticated)
    }

    /**
     * The server logout result is ignored, and the local session always ends.
     */
    fun signOut() = runBlocking { auth.logout(); session.logout() }

    /** Réserve une course (Grand Marché → aéroport) et rend son id. */
    fun book(serviceId: String = "svc-ville", vehiculeId: String? = null, otpToken: String = ""): String = runBlocking {
        val r = courses.create(otpToken, bookingRequest(serviceId, vehiculeId))
        check(r is ApiResult.Success) { "réservation refusée : $r" }
        // Prefers courseId and falls back to id; if both are null, !! throws NullPointerException.
        r.data.courseId ?: r.data.id!!
    }
}

/**
 * Every booking uses the same date, 9:30, and the Grand Marché to Aéroport coordinates.
 */
fun bookingRequest(serviceId: String, vehiculeId: String? = null) = CreateCourseRequest(
    serviceId = serviceId, date = "2026-12-24", heure = HeureCourse(9, 30), vehiculeId = vehiculeId,
    lieu = LieuCourse("Grand Marché", 13.5137, 2.1098, "Aéroport", 13.4815, 2.1836),
)

/** Attend que [cond] soit vrai, pour un état qui n'est pas un flux (stand-in, serveur), 10 s au plus. */
fun awaitTrue(cond: suspend () -> Boolean) {
    // Checks cond every 50 ms until awaitValue sees true or its 10 s timeout expires. A condition
    // that becomes true at 120 ms is seen on the check near 150 ms.
    awaitValue(flow { while (true) { emit(cond()); delay(50) } }) { it }
}
