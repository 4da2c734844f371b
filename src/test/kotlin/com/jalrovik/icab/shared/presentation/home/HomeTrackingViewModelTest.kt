/*
 * Checks HomeTrackingViewModel on a signed-in client. It first cancels every confirmed course
 * returned in one 100-item page, so a position report answers updated = false and an idle view
 * model shows no active course. After two bookings, a new view model must pick the newer one. Its
 * position report must be readable on that course, and a direct report must then answer updated =
 * true with the course code.
 */
package com.jalrovik.icab.shared.presentation.home

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.ClientApp
import com.jalrovik.icab.shared.awaitTrue
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.COURSE_CONFIRMED
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class HomeTrackingViewModelTest {
    @Test
    fun `l'accueil suit la course active la plus récente et lui envoie ma position`() = runBlocking {
        val app = ClientApp().signIn()
        // Départ sans course active : les courses confirmées d'Aïcha sont annulées.
        val actives = (app.courses.list(1, 100, COURSE_CONFIRMED) as ApiResult.Success).data.data
        actives.forEach { app.courses.cancel(it.id) }
        // With no active course the position is not attached anywhere, and the response carries
        // updated = false.
        assertEquals(ApiResult.Success(PositionReportResponse(updated = false)), app.courses.reportPosition(13.5, 2.1))
        val idle = HomeTrackingViewModel(CourseRepository(app.courses), app.realtime)
        idle.start()
        assertNull(awaitValue(idle.state) { !it.isLoading }.activeCourse)
        idle.viewModelScope.cancel()

        // Two bookings, so picking the most recent is told apart from picking any active course.
        app.book()
        val newest = app.book()
        val vm = HomeTrackingViewModel(CourseRepository(app.courses), app.realtime)
        vm.start()
        assertEquals(newest, awaitValue(vm.state) { !it.isLoading && it.activeCourse != null }.activeCourse?.id)

        vm.reportPosition(13.5101, 2.1102)
        // The view model sends the position asynchronously, so the course is polled until its
        // client position shows the new latitude.
        awaitTrue { (app.courses.getById(newest) as ApiResult.Success).data.client?.position?.latitude == 13.5101 }
        val code = (app.courses.getById(newest) as ApiResult.Success).data.code
        // The second constructor argument is the code of the course that received the position.
        assertEquals(ApiResult.Success(PositionReportResponse(true, code)), app.courses.reportPosition(13.52, 2.12))

        vm.viewModelScope.cancel()
        app.signOut()
    }
}
