/*
 * Wraps StaffAuthApi for staff pairing, password change and logout. Only exchangePairing and
 * logout touch StaffSessionManager. A successful exchange opens the session with the returned
 * token and user. logout always ends the local session after the server call, even on Failure, so
 * a network error cannot leave the device signed in.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.model.LogoutResponse
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.storage.StaffSessionManager

/** Authentification staff : appairage, mot de passe, déconnexion. */
class StaffAuthRepository(
    private val api: StaffAuthApi,
    private val session: StaffSessionManager,
) {
    suspend fun startPairing(identifiant: String) = api.startPairing(identifiant)

    suspend fun pollPairing(sessionId: String) = api.pollPairing(sessionId)

    /** Un échange réussi ouvre la session staff. */
    suspend fun exchangePairing(sessionId: String): ApiResult<RoleLoginResponse> =
        api.exchangePairing(sessionId).also {
            // A Failure is returned as is and leaves the session untouched.
            if (it is ApiResult.Success) session.login(it.data.token, it.data.user)
        }

    suspend fun getPendingPairing() = api.getPendingPairing()

    /**
     * number defaults to null and is forwarded as given.
     */
    suspend fun approvePairing(sessionId: String, number: Int? = null) = api.approvePairing(sessionId, number)

    suspend fun rejectPairing(sessionId: String) = api.rejectPairing(sessionId)

    /**
     * Changing the password leaves the current session open.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String) =
        api.changePassword(currentPassword, newPassword)

    /** Appel serveur, puis fin de la session locale quelle que soit la réponse. */
    suspend fun logout(): ApiResult<LogoutResponse> = api.logout().also { session.logout() }
}
