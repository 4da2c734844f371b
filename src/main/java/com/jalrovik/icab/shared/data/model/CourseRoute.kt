/*
 * Serializable route data that keeps the geometry as raw JSON, with optional distance and
 * duration.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Null defaults let decoding succeed when any of these keys is missing.
 */
@Serializable
data class CourseRoute(
    val geometry: JsonObject? = null,
    val distanceMeters: Double? = null,
    val durationSeconds: Double? = null
)
