/*
 * Serializable place record: lat, lon and display_name are required, while place_id and address
 * default to null when absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReverseGeocodeResult(
    val place_id: Long? = null,
    val lat: String,
    val lon: String,
    val display_name: String,
    val address: GeocodeAddress? = null
)
