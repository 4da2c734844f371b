/*
 * Checks CoursesListViewModel on a signed-in client: newest-first pages of ten, appending page 2
 * without duplicates, filtering by status, and live insertion from realtime events. The middle
 * section holds a page-2 request in an HttpSend interceptor while the filter changes, then checks
 * that the late page is discarded. The steps share the view model and app, so each waits for
 * loading to finish before the next.
 */
package com.jalrovik.icab.shared.presentation.courses

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.ClientApp
import com.jalrovik.icab.shared.awaitTrue
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.COURSE_CANCELLED
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import stub.Store

class CoursesListViewModelTest {
    @Test
    fun `mes courses page par page, filtrées par statut, puis rafraîchies en direct`() {
        val app = ClientApp().signIn()
        val vm = CoursesListViewModel(CourseRepository(app.courses), app.realtime)
        // Eleven bookings, one more than a page, force a second page; the oldest, ids[0], is the
        // one cancelled.
        val ids = List(11) { app.book() }
        runBlocking { app.courses.cancel(ids[0], "test") }

        vm.loadFirstPage()
        var state = awaitValue(vm.state) { !it.isLoading && it.courses.isNotEmpty() }
        // Newest first: the first page holds the ten most recent bookings, ids[10] down to ids[1].
        assertEquals(ids.reversed().take(10), state.courses.map { it.id })
        assertEquals(1, state.page)
        assertTrue(state.totalPages >= 2 && state.hasMore)

        vm.loadNextPage()
        state = awaitValue(vm.state) { !it.isLoading && it.page == 2 }
        // Page 2 is appended after the ten, so index 10 is the oldest booking.
        assertEquals(ids[0], state.courses[10].id)
        assertEquals(state.courses.size, state.courses.map { it.id }.toSet().size)

        vm.loadFirstPage(COURSE_CANCELLED)
        state = awaitValue(vm.state) { !it.isLoading && it.statusFilter == COURSE_CANCELLED }
        assertEquals(ids[0], state.courses.first().id)
        assertTrue(state.courses.all { it.status == COURSE_CANCELLED })

        // Filtre changé pendant le chargement de la page 2 : la page périmée n'est pas ajoutée.
        vm.loadFirstPage()
        awaitValue(vm.state) { !it.isLoading && it.hasMore }
        val held = CompletableDeferred<Unit>()
        val served = CompletableDeferred<Unit>()
        // The first page-2 request waits until held completes, and served marks it done; every
        // other request, and any later page-2 request, passes straight through. The interceptor
        // stays installed for the rest of the test.
        app.client.httpClient.plugin(HttpSend).intercept { req ->
            if (req.url.parameters["page"] != "2" || served.isCompleted) return@intercept execute(req)
            held.await()
            execute(req).also { served.complete(Unit) }
        }
        vm.loadNextPage()
        // The filter changes while page 2 is still held, so its response arrives after the
        // filtered first page.
        vm.loadFirstPage(COURSE_CANCELLED)
        awaitValue(vm.state) { !it.isLoading && it.statusFilter == COURSE_CANCELLED }
        held.complete(Unit)
        runBlocking { served.await() }
        // Nothing signals when the view model has handled the late response, so a fixed pause
        // stands in for that signal.
        Thread.sleep(300) // le temps que la page retardée revienne au view-model
        state = vm.state.value
        // page is still 1 and every course is cancelled, so the stale unfiltered page was not
        // merged.
        assertEquals(1, state.page)
        assertTrue(state.courses.all { it.status == COURSE_CANCELLED })

        // En direct : une course créée apparaît sans nouvel appel de l'appli.
        vm.loadFirstPage()
        awaitValue(vm.state) { !it.isLoading && it.courses.isNotEmpty() }
        app.realtime.start()
        // Waits until the stub counts an open stream for cl-0001, so the booking below cannot
        // happen before the client is listening.
        awaitTrue { (Store.streams["cl-0001"]?.get() ?: 0) > 0 }
        val fresh = app.book()
        // The new course must reach the head of the list without any call to loadFirstPage.
        awaitValue(vm.state) { it.courses.firstOrNull()?.id == fresh }

        app.signOut()
        vm.viewModelScope.cancel()
    }
}
