package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Véhicule tel qu'il est populé (embeddé) dans un autre document. */
@Serializable
data class VehiculeEmbedded(
    @SerialName("_id") val id: String? = null,
    val code: String? = null,
    val plaque: String? = null,
    val marque: String? = null,
    val modele: String? = null
)
