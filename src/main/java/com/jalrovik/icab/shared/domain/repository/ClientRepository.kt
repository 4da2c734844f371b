/*
 * Fetches or updates the profile through ClientApi. On Success, it copies the returned ClientUser
 * into SessionManager before returning the same result, so session observers see the new profile.
 * A Failure leaves the session user unchanged.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.data.storage.SessionManager

/** Profil client ; chaque profil reçu met à jour l'utilisateur de la session. */
class ClientRepository(
    private val api: ClientApi,
    private val session: SessionManager,
) {
    suspend fun getProfile(): ApiResult<ClientUser> = api.getProfile().also(::updateSession)

    /**
     * After a successful upload, the returned profile replaces the session user.
     */
    suspend fun uploadPiece(payload: UploadPiecePayload): ApiResult<ClientUser> =
        api.uploadPiece(payload).also(::updateSession)

    private fun updateSession(result: ApiResult<ClientUser>) {
        if (result is ApiResult.Success) session.updateUser(result.data)
    }
}
