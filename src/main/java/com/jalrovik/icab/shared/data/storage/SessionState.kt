/*
 * Loading until bootstrap finishes, then Unauthenticated or Authenticated with the bearer token
 * and decoded user.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.model.ClientUser

sealed class SessionState {
    data object Loading : SessionState()
    data object Unauthenticated : SessionState()
    data class Authenticated(
        val token: String,
        val user: ClientUser,
    ) : SessionState()
}
