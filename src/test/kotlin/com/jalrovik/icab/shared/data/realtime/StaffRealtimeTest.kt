/*
 * Checks that StaffRealtime delivers server-sent events only while its staff session is
 * authenticated. A background collector appends every event to received. openStreams polls the
 * stub Store's count of open streams for ch-0001 so the test can wait until the client has
 * connected or disconnected. The steps are: sign in, start, see course_created, then log out
 * locally, book, revoke the token and wait for the stream to close. After signing in again on the
 * same session, the stream must resume without the course booked meanwhile.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import com.jalrovik.icab.shared.presentation.staff.StaffKit
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stub.Store

class StaffRealtimeTest {
    /** Flux /stream ouverts côté serveur pour chauffeur1. */
    private val openStreams = flow { while (true) { emit(Store.streams["ch-0001"]?.get() ?: 0); delay(50) } }

    @Test
    fun `les événements arrivent pendant la session staff, plus aucun après la déconnexion`() {
        val session = StaffKit.signIn("chauffeur1", "chauffeur123")
        val realtime = StaffRealtime(SseClient(ApiClient().httpClient), session)
        val received = MutableStateFlow(emptyList<SseMessage>())
        val scope = CoroutineScope(Dispatchers.Default)
        // The collector is launched before start() so no event sent right after connecting is
        // missed.
        scope.launch { realtime.events.collect { m -> received.update { it + m } } }
        realtime.start()
        awaitValue(openStreams) { it > 0 }
        val booked = StaffKit.book()
        awaitValue(received) { it.any { m -> m.type == "course_created" && m.data.courseId == booked } }

        // Déconnexion locale d'abord : le jeton vaut encore côté serveur, seul le client doit se taire.
        val token = (session.state.value as StaffSessionState.Authenticated).token
        session.logout()
        val whileOut = StaffKit.book()
        // The token is revoked from a separate device client, since the session no longer holds it
        // after logout.
        runBlocking { StaffAuthApi(StaffKit.device(token)).logout() }
        awaitValue(openStreams) { it == 0 }

        // Reconnecté, le flux reprend, sans la course réservée entre-temps.
        StaffKit.signIn("chauffeur1", "chauffeur123", session)
        awaitValue(openStreams) { it > 0 }
        val next = StaffKit.book()
        val all = awaitValue(received) { it.any { m -> m.data.courseId == next } }
        // whileOut was booked between the local logout and the reconnect, so none of its events
        // may ever reach received.
        assertTrue(all.none { it.data.courseId == whileOut })
        scope.cancel()
        StaffKit.signOut(session)
    }
}
