/*
 * Checks that a course paid by chauffeur1 is credited to partenaire1's dashboard. It compares the
 * course count and earnings, the row for vehicle veh-0001, the current month's row, and the
 * partner's vehicle list and detail. The partner's session comes from StaffKit.signIn, while the
 * driver works from his own device token, so neither login replaces the other. The partner's share
 * is taken as 30% of the final amount.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.api.PartenaireApi
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.data.model.libelle
import com.jalrovik.icab.shared.domain.repository.PartenaireRepository
import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class PartenaireDashboardViewModelTest {
    @Test
    fun `une course terminée compte pour son véhicule, son mois et les totaux du véhicule`() {
        val session = StaffKit.signIn("partenaire1", "partenaire123")
        val api = PartenaireApi(ApiClient())
        val vm = PartenaireDashboardViewModel(PartenaireRepository(api))
        fun load(): DashboardPartenaire {
            vm.load()
            return awaitValue(vm.state) { !it.isLoading && it.dashboard != null }.dashboard!!
        }
        // corolla finds the revenue row for veh-0001.
        fun DashboardPartenaire.corolla() = revenusParVehicule.first { it.vehiculeId == "veh-0001" }
        // The month row is keyed by the current UTC month in YearMonth text form. The earlier
        // snapshot may have no such row yet, which is why firstOrNull and the fallbacks below are
        // used.
        fun DashboardPartenaire.mois() = revenusParPeriode.firstOrNull { it.periode == YearMonth.now(ZoneOffset.UTC).toString() }
        val before = load()

        // chauffeur1 conduit veh-0001 (30 % au partenaire) depuis son propre téléphone.
        val chauffeur = runBlocking { StaffAuthApi(ApiClient()).login("chauffeur1", "chauffeur123") }.getOrNull()!!
        val montant = StaffKit.runToPaid(ChauffeurApi(StaffKit.device(chauffeur.token)), StaffKit.book()).montantFinal!!
        // For example, a final amount of 2000.0 gives 2000.0 * 30 / 100 = 600.0.
        val part = montant * 30 / 100

        val after = load()
        assertEquals(before.nombreCourses + 1, after.nombreCourses)
        assertEquals(before.gainTotal + part, after.gainTotal, 0.001)
        assertEquals(2, after.vehiculesActifs)
        val v = after.corolla()
        assertEquals(listOf("V-001", "Toyota Corolla", 30), listOf(v.code, v.marqueModele, v.pourcentageMoyen))
        assertEquals(before.corolla().nombreCourses + 1, v.nombreCourses)
        assertEquals(before.corolla().montantTotal + montant, v.montantTotal, 0.001)
        assertEquals(before.corolla().partPartenaireTotal + part, v.partPartenaireTotal, 0.001)
        val mois = after.mois()!!
        assertEquals((before.mois()?.nombreCourses ?: 0) + 1, mois.nombreCourses)
        assertEquals((before.mois()?.partPartenaireTotal ?: 0.0) + part, mois.partPartenaireTotal, 0.001)

        // Ses véhicules : mêmes totaux que le tableau de bord.
        val liste = runBlocking { api.vehicules() }.getOrNull()!!
        assertEquals(listOf("veh-0001", "veh-0002", "veh-0003"), liste.map { it.id })
        val corolla = runBlocking { api.vehicule("veh-0001") }.getOrNull()!!
        // The first vehicle in the list and the single-vehicle call return equal objects. Their
        // totals must match the dashboard row for the same vehicle.
        assertEquals(liste.first(), corolla)
        assertEquals("Toyota Corolla", corolla.libelle())
        assertEquals(v.partPartenaireTotal, corolla.gainPartenaireTotal!!, 0.001)
        assertEquals(v.nombreCourses, corolla.nombreCoursesTerminees)
        assertIs<AppError.NotFound>(runBlocking { api.vehicule("veh-inconnu") }.errorOrNull())
        vm.viewModelScope.cancel()
        // The driver's token is logged out from his own device, and then the partner's session is
        // closed.
        runBlocking { StaffAuthApi(StaffKit.device(chauffeur.token)).logout() }
        StaffKit.signOut(session)
    }
}
