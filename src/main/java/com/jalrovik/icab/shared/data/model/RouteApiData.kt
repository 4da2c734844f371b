/*
 * Serializable route payload: distance in meters, duration in seconds, and geometry kept as an
 * unparsed JSON object.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class RouteApiData(
    val distanceMeters: Double,
    val durationSeconds: Double,
    val geometry: JsonObject,
)
