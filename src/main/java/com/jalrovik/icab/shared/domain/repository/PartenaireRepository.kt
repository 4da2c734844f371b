/*
 * Forwards the partner dashboard request to PartenaireApi unchanged.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.data.api.PartenaireApi

class PartenaireRepository(private val api: PartenaireApi) {
    suspend fun dashboard() = api.dashboard()
}
