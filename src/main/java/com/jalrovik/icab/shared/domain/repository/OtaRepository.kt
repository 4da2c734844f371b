package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.core.map
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.model.AppRelease

/** Décision de mise à jour pour la version installée. */
sealed class UpdateDecision {
    data object UpToDate : UpdateDecision()
    data class Available(val release: AppRelease) : UpdateDecision()
    data class Mandatory(val release: AppRelease) : UpdateDecision()
}

/**
 * Aucune release pour cette plateforme (NotFound) ou pas de réseau (Network) : le prompt
 * de mise à jour n'affiche pas d'erreur.
 */
fun isBenignOtaError(error: AppError): Boolean = error is AppError.NotFound || error is AppError.Network

/** Mises à jour de l'application, pour la plateforme et la version de [buildInfo]. */
class OtaRepository(
    private val client: ApiClient,
    private val buildInfo: BuildInfo,
) {
    /** GET /app/release?platform= → dernière release publiée, comparée à la version installée. */
    suspend fun checkForUpdate(): ApiResult<UpdateDecision> =
        client.get<AppRelease>("/app/release", mapOf("platform" to buildInfo.platform)).map { release ->
            when {
                release.versionCode <= buildInfo.versionCode -> UpdateDecision.UpToDate
                release.mandatory || buildInfo.versionCode < release.minSupportedVersionCode ->
                    UpdateDecision.Mandatory(release)
                else -> UpdateDecision.Available(release)
            }
        }
}
