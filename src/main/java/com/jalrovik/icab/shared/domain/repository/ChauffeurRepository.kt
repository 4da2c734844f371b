/*
 * Forwards each driver call unchanged to ChauffeurApi. Results and errors are the ApiResult that
 * ApiClient built from the server envelope.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.data.api.ChauffeurApi

/** Tableau de bord et courses du chauffeur connecté. */
class ChauffeurRepository(private val api: ChauffeurApi) {
    suspend fun dashboard() = api.dashboard()
    suspend fun courses(page: Int, limit: Int) = api.courses(page, limit)
    suspend fun course(id: String) = api.course(id)
    suspend fun waiting(id: String) = api.waiting(id)
    suspend fun start(id: String) = api.start(id)
    /**
     * ChauffeurApi stamps the end time with the current instant.
     */
    suspend fun complete(id: String) = api.complete(id)
    suspend fun setModePaiement(id: String, mode: String) = api.setModePaiement(id, mode)
}
