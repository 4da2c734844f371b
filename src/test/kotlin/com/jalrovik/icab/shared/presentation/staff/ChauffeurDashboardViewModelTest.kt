/*
 * Checks ChauffeurDashboardViewModel totals before and after a course is paid, and checks that a
 * client account cannot open the staff dashboard. The first test takes a snapshot of the dashboard
 * and runs a new course to payment through StaffKit. It then reloads and compares counts, earnings
 * and the month's stats with the snapshot.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.COURSE_COMPLETED
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class ChauffeurDashboardViewModelTest {
    private fun dashboardVm() = ChauffeurDashboardViewModel(ChauffeurRepository(ChauffeurApi(ApiClient())))

    @Test
    fun `une course terminée s'ajoute aux courses récentes, aux gains et au mois du chauffeur`() {
        val session = StaffKit.signIn("chauffeur1", "chauffeur123")
        val vm = dashboardVm()
        vm.load()
        val before = awaitValue(vm.state) { !it.isLoading && it.dashboard != null }.dashboard!!
        val id = StaffKit.book()
        val paid = StaffKit.runToPaid(ChauffeurApi(ApiClient()), id)

        vm.load()
        // Waiting for the new id in the recent courses stops the earlier, already loaded dashboard
        // from satisfying the wait.
        val after = awaitValue(vm.state) { !it.isLoading && it.dashboard?.coursesRecentes?.any { c -> c.id == id } == true }
            .dashboard!!
        assertEquals("chauffeur1", after.chauffeur?.username)
        assertEquals(listOf(id, COURSE_COMPLETED), after.coursesRecentes.first().let { listOf(it.id, it.status) })
        assertEquals(before.nombreCourses + 1, after.nombreCourses)
        // Earnings grow by the paid course's TTC amount. The doubles are compared within 0.001.
        assertEquals(before.gainTotal + paid.montantTTC!!, after.gainTotal, 0.001)
        // Only the month's count of completed courses changes; every other field of statsMois must
        // match.
        assertEquals(before.statsMois.copy(terminees = before.statsMois.terminees + 1), after.statsMois)
        vm.viewModelScope.cancel()
        StaffKit.signOut(session)
    }

    @Test
    fun `un client n'a pas de tableau de bord staff et sa session se ferme`() {
        TestBackend.start()
        val session = SessionManager(TestBackend.freshStorage())
        // A client logs in through the client AuthApi. The staff dashboard call is refused with
        // NotAuthorized, and the client session is closed as a result.
        val login = runBlocking { AuthApi(ApiClient()).login("+22790000001", "secret123") }.getOrNull()!!
        session.login(login.token, login.user)
        val vm = dashboardVm()
        vm.load()
        val state = awaitValue(vm.state) { !it.isLoading && it.error != null }
        assertIs<AppError.NotAuthorized>(state.error)
        assertIs<SessionState.Unauthenticated>(session.state.value)
        vm.viewModelScope.cancel()
    }
}
