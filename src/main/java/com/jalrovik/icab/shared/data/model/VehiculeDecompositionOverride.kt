/*
 * Serializable override record pairing an optional category and type with a value and active flag.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VehiculeDecompositionOverride(
    val categorie: String? = null,
    val type: String? = null,
    val valeur: Double = 0.0,
    val actif: Boolean = true
)
