/*
 * Bundles a chauffeur's dashboard data into one value object that kotlinx.serialization can encode
 * and decode.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent from the input.
 */
@Serializable
data class DashboardChauffeur(
    val chauffeur: StaffUser? = null,
    val coursesRecentes: List<Course> = emptyList(),
    val gainTotal: Double = 0.0,
    val nombreCourses: Int = 0,
    val statsMois: StatsMois = StatsMois(),
)
