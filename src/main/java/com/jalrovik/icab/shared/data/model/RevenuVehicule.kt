package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

// ─── Revenus par vehicule ──────────────────────────────────────────────────────

/**
 * Revenu agrégé d'un véhicule.
 */
@Serializable
data class RevenuVehicule(
    val vehiculeId: String = "",
    /** Code interne du véhicule (ex: "V-001"). */
    val code: String? = null,
    /** Marque + modèle (ex: "Toyota Corolla"). */
    val marqueModele: String = "",
    val nombreCourses: Int = 0,
    val montantTotal: Double = 0.0,
    val partPartenaireTotal: Double = 0.0,
    val pourcentageMoyen: Int = 0,
)
