/*
 * Route with geometry held as a string, plus kilometre and minute values computed from meters and
 * seconds on each access.
 */
package com.jalrovik.icab.shared.data.model

data class RouteResult(
    val distanceMeters: Double,
    val durationSeconds: Double,
    val geometryGeoJson: String,
) {
    val distanceKm: Double get() = distanceMeters / 1000.0
    /**
     * Rounds half up to whole minutes, never below 1: 89 s gives 1, 90 s gives 2, 0 s gives 1.
     */
    val durationMinutes: Int get() = ((durationSeconds / 60.0) + 0.5).toInt().coerceAtLeast(1)
}
