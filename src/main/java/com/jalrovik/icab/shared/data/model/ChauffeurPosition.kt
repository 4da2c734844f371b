package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Chauffeur position; latitude and longitude are required, updatedAt is optional. */
@Serializable
data class ChauffeurPosition(
    val latitude: Double,
    val longitude: Double,
    val updatedAt: String? = null
)
