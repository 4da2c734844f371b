package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Revenu agrégé d'une période (ex. "2026-12").
 */
@Serializable
data class RevenuPeriode(
    val periode: String = "",
    val nombreCourses: Int = 0,
    val montantTotal: Double = 0.0,
    val partPartenaireTotal: Double = 0.0,
)
