/*
 * Asks the routing endpoint for a route between two points and turns the raw response into a
 * RouteResult, passing any failure through unchanged.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.RouteApiData
import com.jalrovik.icab.shared.data.model.RouteResult

/**
 * Endpoint de routage — estimation d'itineraire (distance, duree, geometrie).
 *
 * GET /route?from=lat,lng&to=lat,lng.
 */
class RoutingApi(private val client: ApiClient) {

    suspend fun route(
        departLat: Double,
        departLng: Double,
        arriveeLat: Double,
        arriveeLng: Double,
    ): ApiResult<RouteResult> {
        // Each point is sent as a single "lat,lng" query value built from the Double's default
        // string form, so 48.85 and 2.35 become "48.85,2.35".
        val reponse = client.get<RouteApiData>(
            path = "/route",
            query = mapOf(
                "from" to "$departLat,$departLng",
                "to" to "$arriveeLat,$arriveeLng",
            ),
        )
        // Distance and duration are copied as they arrive, while the geometry is stored as its
        // toString() text, not parsed.
        return when (reponse) {
            is ApiResult.Success -> ApiResult.Success(
                RouteResult(
                    distanceMeters = reponse.data.distanceMeters,
                    durationSeconds = reponse.data.durationSeconds,
                    geometryGeoJson = reponse.data.geometry.toString(),
                ),
            )
            is ApiResult.Failure -> reponse
        }
    }
}
