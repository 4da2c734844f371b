package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without "_id"; other absent keys take defaults, so vehicles are usable for both
 * unless stated otherwise.
 */
@Serializable
data class Vehicule(
    @SerialName("_id")
    val id: String,
    val code: String? = null,
    val plaque: String? = null,
    val type: String? = null,
    val marque: String? = null,
    val modele: String? = null,
    val couleur: String? = null,
    val utilisableCourse: Boolean = true,
    val utilisableLocation: Boolean = true,
    val serviceOverrides: List<ServiceOverride> = emptyList(),
)
