/*
 * Carries one partner's dashboard data: the partner, recent courses, totals, monthly stats, and
 * revenue split per vehicle and per period.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode payloads that omit any field
 * without failing.
 */
@Serializable
data class DashboardPartenaire(
    val partenaire: StaffUser? = null,
    val coursesRecentes: List<Course> = emptyList(),
    val gainTotal: Double = 0.0,
    val nombreCourses: Int = 0,
    val vehiculesActifs: Int = 0,
    val statsMois: StatsMois = StatsMois(),
    val revenusParVehicule: List<RevenuVehicule> = emptyList(),
    val revenusParPeriode: List<RevenuPeriode> = emptyList(),
)
