package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.Vehicule

/**
 * Endpoint catalogue des véhicules.
 */
class VehiculesApi(private val client: ApiClient) {

    // Sans catégorie (null ou vide), renvoie tout le catalogue.
    suspend fun list(categorie: String? = null): ApiResult<List<Vehicule>> =
        client.get<List<Vehicule>>(
            if (categorie.isNullOrBlank()) "/vehicules" else "/vehicules?categorie=$categorie"
        )
}
