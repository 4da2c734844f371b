package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Lieu trouvé par la recherche ; même forme que [ReverseGeocodeResult].
 */
@Serializable
data class GeocodeResult(
    val place_id: Long? = null,
    val lat: String,
    val lon: String,
    val display_name: String,
    val address: GeocodeAddress? = null,
)

/** Adresse détaillée d'un lieu ; chaque champ peut manquer. */
@Serializable
data class GeocodeAddress(
    val road: String? = null,
    val suburb: String? = null,
    val city: String? = null,
    val country: String? = null,
)
