/*
 * Checks pure model rules with no network. It covers how a course's TVA amount, rate and collected
 * tax lines come from its encaissement or, without one, from its decomposition. It also covers how
 * a vehicle's price and eligibility for a service follow its overrides and its utilisableCourse
 * flag, and how a route's distance and duration are converted. The course helper builds a minimal
 * completed Course from the lines.
 */
package com.jalrovik.icab.shared.data.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelRulesTest {
    /**
     * A null lignes leaves the course with no encaissement; a list, even an empty one, is wrapped
     * in a CourseEncaissement.
     */
    private fun course(decomposition: List<DecompositionLigne>?, lignes: List<DecompositionLigne>? = null) =
        Course(id = "c", code = "C", status = "__COMPLETED__", decomposition = decomposition, encaissement = lignes?.let { CourseEncaissement(it) })

    @Test
    fun `taxes d'une course - l'encaissement prime sur la décomposition`() {
        val prevue = listOf(DecompositionLigne("BASE", 1000.0), DecompositionLigne("TVA", 190.0, 19.0, true, "COLLECTE"))
        val encaissee = listOf(
            DecompositionLigne("BASE", 1200.0),
            DecompositionLigne("TVA", 216.0, 18.0, true, "COLLECTE"),
            DecompositionLigne("TAXE_COMMUNE", 12.0, 1.0, true, "COLLECTE"),
            DecompositionLigne("RETENUE", 30.0, 2.5, true, "RETENUE"),
            DecompositionLigne("FRAIS", 50.0, natureTaxe = "COLLECTE"),
        )
        val payee = course(prevue, encaissee)
        // With an encaissement present, its TVA line (216 at 18%) wins over the planned one (190
        // at 19%).
        assertEquals(216.0, payee.tvaMontant)
        assertEquals(18.0, payee.tvaRate)
        // Only lines with nature COLLECTE and the boolean set to true count: RETENUE has the wrong
        // nature, FRAIS lacks the flag, and BASE has neither.
        assertEquals(listOf("TVA", "TAXE_COMMUNE"), payee.collectes.map { it.code })
        // Without an encaissement, the decomposition's TVA of 190 is used.
        assertEquals(190.0, course(prevue).tvaMontant)

        val sansTva = course(listOf(DecompositionLigne("BASE", 1000.0)))
        // A missing TVA line or a null decomposition gives zeros and an empty list, never null.
        assertEquals(0.0, sansTva.tvaMontant)
        assertEquals(0.0, sansTva.tvaRate)
        assertEquals(0.0, course(null).tvaMontant)
        assertTrue(course(null).collectes.isEmpty())
    }

    @Test
    fun `frais d'un véhicule - surcharge inactive ou nulle ignorée, plage nulle sans véhicule éligible`() {
        val service = Service(id = "s", title = "Ville", frequence = "UNIQUE", montant = 1000.0, categorie = "COURSE")
        val inactive = Vehicule("a", serviceOverrides = listOf(ServiceOverride("s", 3000.0, actif = false)))
        val zero = Vehicule("b", serviceOverrides = listOf(ServiceOverride("s", 0.0)))
        val sans = Vehicule("c")
        val location = Vehicule("d", utilisableCourse = false, serviceOverrides = listOf(ServiceOverride("s", 2500.0)))
        listOf(inactive, zero, sans).forEach {
            // An inactive override, a zero override and no override all fall back to the service's
            // own 1000, and none of them makes the service active for that vehicle.
            assertEquals(1000.0, it.montantPour(service))
            assertFalse(it.isServiceActif(service))
        }
        // A vehicle with utilisableCourse false is not active even with a positive, active
        // override.
        assertFalse(location.isServiceActif(service))
        // The range is null when no vehicle is eligible, and also for an empty list.
        assertNull(effectiveFeeRange(service, listOf(inactive, zero, sans, location)))
        assertNull(effectiveFeeRange(service, emptyList()))
        val actif = Vehicule("e", serviceOverrides = listOf(ServiceOverride("s", 1800.0)))
        // Only the eligible vehicle counts: the inactive one's 1000 fallback does not widen the
        // range, which stays 1800 to 1800.
        assertEquals(1800.0 to 1800.0, effectiveFeeRange(service, listOf(inactive, actif)))
    }

    @Test
    fun `durée d'un trajet arrondie à la minute, une minute au moins`() {
        // The first argument is metres and the second seconds, as the 1500 → 1.5 km check below
        // shows.
        fun minutes(seconds: Double) = RouteResult(0.0, seconds, "{}").durationMinutes
        // Traces: 89 s is 1.48 min and gives 1; 90 s is 1.5 min and rounds up to 2; 0 s is raised
        // to the 1-minute floor; 1199 s is 19.98 min and gives 20.
        assertEquals(1, minutes(89.0))
        assertEquals(2, minutes(90.0))
        assertEquals(1, minutes(0.0))
        assertEquals(20, minutes(1199.0))
        assertEquals(1.5, RouteResult(1500.0, 0.0, "{}").distanceKm)
    }
}
