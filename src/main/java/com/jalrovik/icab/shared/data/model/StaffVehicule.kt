/*
 * Holds a serializable staff vehicle record in which only the id is required and every other field
 * falls back to null or an empty list when its key is missing.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key _id fills id, and decompositionOverrides is never null, so callers can iterate it
 * directly.
 */
@Serializable
data class StaffVehicule(
    @SerialName("_id") val id: String,
    val code: String? = null,
    val plaque: String? = null,
    val type: String? = null,
    val marque: String? = null,
    val modele: String? = null,
    val couleur: String? = null,
    val statut: String? = null,
    val carburant: String? = null,
    val compteurActuel: Double? = null,
    val solde: StaffSolde? = null,
    val parts: PartConfig? = null,
    val decompositionOverrides: List<VehiculeDecompositionOverride> = emptyList(),
    val pourcentagePartenaireEffectif: Int? = null,
    val gainPartenaireTotal: Double? = null,
    val nombreCoursesTerminees: Int? = null
)
