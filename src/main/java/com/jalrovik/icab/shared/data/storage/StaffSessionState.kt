/*
 * States that StaffSessionManager publishes. Only Authenticated carries the token and user, so
 * callers must match on it to read them.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.model.StaffUser

sealed class StaffSessionState {
    /** Valeur initiale ; remplacée dans l'init de StaffSessionManager. */
    data object Loading : StaffSessionState()
    data object Unauthenticated : StaffSessionState()
    data class Authenticated(
        val token: String,
        val user: StaffUser,
    ) : StaffSessionState()
}
