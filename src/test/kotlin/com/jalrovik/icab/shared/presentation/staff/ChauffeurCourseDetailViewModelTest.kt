/*
 * Runs a booked course through ChauffeurCourseDetailViewModel step by step: confirmed, waiting,
 * started, completed, then paid. It also checks that an out-of-order step, a second payment and
 * another driver's course are all refused. StaffKit books courses for chauffeur1 and provides the
 * staff session. Each view model is built on its own ApiClient.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.COURSE_COMPLETED
import com.jalrovik.icab.shared.core.COURSE_CONFIRMED
import com.jalrovik.icab.shared.core.COURSE_STARTED
import com.jalrovik.icab.shared.core.COURSE_WAITING
import com.jalrovik.icab.shared.core.ERR_DEJA_ENCAISSE
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.cancel

class ChauffeurCourseDetailViewModelTest {
    private fun detailVm() = ChauffeurCourseDetailViewModel(ChauffeurRepository(ChauffeurApi(ApiClient())))

    /**
     * Waits until no action is running and the loaded course passes ok. The `== true` comparison
     * treats a missing course as not ready yet.
     */
    private fun ChauffeurCourseDetailViewModel.await(ok: (Course) -> Boolean) =
        awaitValue(state) { !it.actionInProgress && it.course?.let(ok) == true }

    private fun ChauffeurCourseDetailViewModel.awaitError() =
        awaitValue(state) { !it.actionInProgress && it.error != null }.error

    @Test
    fun `depuis la fiche, le chauffeur mène sa course de l'arrivée au paiement`() {
        val session = StaffKit.signIn("chauffeur1", "chauffeur123")
        val vm = detailVm()
        vm.load(StaffKit.book())
        vm.await { it.status == COURSE_CONFIRMED }
        vm.arrived()
        vm.await { it.status == COURSE_WAITING }
        vm.start()
        vm.await { it.status == COURSE_STARTED }
        vm.complete()
        vm.await { it.status == COURSE_COMPLETED }
        vm.setModePaiement("MOBILE_MONEY")
        val paid = vm.await { it.modePaiementClient == "MOBILE_MONEY" }.course!!
        // After payment, the final amount equals the TTC amount and the cashed lines repeat the
        // price breakdown.
        assertEquals(paid.montantTTC, paid.montantFinal)
        assertEquals(paid.decomposition, paid.encaissement?.lignesEffectives)
        // Cancelling viewModelScope stops the view model's coroutines before sign-out.
        vm.viewModelScope.cancel()
        StaffKit.signOut(session)
    }

    @Test
    fun `étape hors ordre, second paiement et course d'un autre chauffeur sont refusés`() {
        // The course is booked before chauffeur2 signs in. It belongs to chauffeur1, so chauffeur2
        // gets NotFound both when loading it and when acting on it.
        val id = StaffKit.book()
        val other = StaffKit.signIn("chauffeur2", "chauffeur123")
        val foreign = detailVm()
        foreign.load(id)
        assertIs<AppError.NotFound>(awaitValue(foreign.state) { !it.isLoading && it.error != null }.error)
        foreign.arrived()
        assertIs<AppError.NotFound>(foreign.awaitError())
        StaffKit.signOut(other)

        val session = StaffKit.signIn("chauffeur1", "chauffeur123")
        val vm = detailVm()
        vm.load(id)
        vm.await { it.id == id }
        // Completing straight from CONFIRMED skips the waiting and start steps. The call is
        // refused and the status stays CONFIRMED.
        vm.complete()
        assertIs<AppError.InvalidEntries>(vm.awaitError())
        assertEquals(COURSE_CONFIRMED, vm.state.value.course?.status)

        // The course is paid through a separate client while the view model still shows it unpaid.
        // The view model's own payment call then returns ERR_DEJA_ENCAISSE.
        StaffKit.runToPaid(ChauffeurApi(ApiClient()), id)
        vm.setModePaiement("MOBILE_MONEY")
        val error = assertIs<AppError.Unknown>(vm.awaitError())
        assertEquals(ERR_DEJA_ENCAISSE, error.code)
        vm.viewModelScope.cancel()
        foreign.viewModelScope.cancel()
        StaffKit.signOut(session)
    }
}
