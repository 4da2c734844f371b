package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.GeocodeResult
import com.jalrovik.icab.shared.data.model.ReverseGeocodeResult

/** Wraps the geocoding endpoints of the API. */
class GeocodeApi(private val client: ApiClient) {

    /** Free-text place search, asking for at most [limit] candidates. */
    suspend fun search(query: String, limit: Int = 5): ApiResult<List<GeocodeResult>> =
        client.get(path = "/geocode", query = mapOf("q" to query, "limit" to limit.toString()))

    /** Coordinates → human address. */
    suspend fun reverse(latitude: Double, longitude: Double): ApiResult<ReverseGeocodeResult> =
        client.get(
            path = "/reverse-geocode",
            query = mapOf("lat" to latitude.toString(), "lon" to longitude.toString())
        )
}
