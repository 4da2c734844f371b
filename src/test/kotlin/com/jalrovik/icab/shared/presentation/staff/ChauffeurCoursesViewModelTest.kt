/*
 * Runs a booked course through ChauffeurCoursesViewModel from the list screen, passing the course
 * id to each action. It also checks that starting before arrival is refused and that the list
 * keeps the course as it was.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.COURSE_COMPLETED
import com.jalrovik.icab.shared.core.COURSE_CONFIRMED
import com.jalrovik.icab.shared.core.COURSE_STARTED
import com.jalrovik.icab.shared.core.COURSE_WAITING
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.cancel

class ChauffeurCoursesViewModelTest {
    @Test
    fun `depuis la liste, le chauffeur mène sa course de l'arrivée au paiement`() {
        val session = StaffKit.signIn("chauffeur1", "chauffeur123")
        val id = StaffKit.book()
        val vm = ChauffeurCoursesViewModel(ChauffeurRepository(ChauffeurApi(ApiClient())))
        // awaitCourse waits until no action is running and the list holds the booked course in a
        // state matching ok. Other courses in the list are ignored.
        fun awaitCourse(ok: (Course) -> Boolean) =
            awaitValue(vm.state) { s -> !s.actionInProgress && s.courses.any { it.id == id && ok(it) } }
        vm.load()
        awaitCourse { it.status == COURSE_CONFIRMED }

        // Démarrer avant d'être arrivé : refusé, la liste reste.
        vm.start(id)
        // The refused start leaves an error in the state, and in that same state the course still
        // reads CONFIRMED.
        val refused = awaitValue(vm.state) { !it.actionInProgress && it.error != null }
        assertIs<AppError.InvalidEntries>(refused.error)
        assertEquals(COURSE_CONFIRMED, refused.courses.first { it.id == id }.status)

        vm.arrived(id)
        awaitCourse { it.status == COURSE_WAITING }
        vm.start(id)
        awaitCourse { it.status == COURSE_STARTED }
        vm.complete(id)
        val done = awaitCourse { it.status == COURSE_COMPLETED }.courses.first { it.id == id }
        // Once the course is completed, its final amount equals the TTC amount.
        assertEquals(done.montantTTC, done.montantFinal)
        vm.setModePaiement(id, "ESPECES")
        val paid = awaitCourse { it.modePaiementClient == "ESPECES" }
        assertEquals(null, paid.error)
        // Cash payment records the same lines as the breakdown shown on the completed course.
        assertEquals(done.decomposition, paid.courses.first { it.id == id }.encaissement?.lignesEffectives)
        vm.viewModelScope.cancel()
        StaffKit.signOut(session)
    }
}
