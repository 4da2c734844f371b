/*
 * Holds the staff session as a StateFlow that starts at Loading and is replaced during
 * construction. The replacement comes from the token and profile found in SecureStorage. login
 * stores both values and sets BearerTokenCache before publishing Authenticated. logout empties the
 * cache and storage before publishing Unauthenticated. Observers of state therefore see the
 * request token already in step. Construction also registers a SessionInvalidationBus handler, and
 * ApiClient notifies that bus on session errors.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.StaffUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Session staff (chauffeur, partenaire) : comme [SessionManager], restaurée depuis
 * [SecureStorage] au démarrage, [BearerTokenCache] tenu à jour, et fermée par
 * [SessionInvalidationBus].
 */
class StaffSessionManager(
    private val storage: SecureStorage,
) {
    private val _state = MutableStateFlow<StaffSessionState>(StaffSessionState.Loading)
    val state: StateFlow<StaffSessionState> = _state.asStateFlow()

    /**
     * bootstrap runs synchronously first, so Loading never outlives construction.
     */
    init {
        bootstrap()
        SessionInvalidationBus.setHandler {
            // The handler acts only while Authenticated, so repeated session errors after a logout
            // do not clear storage again.
            if (_state.value is StaffSessionState.Authenticated) {
                logout()
            }
        }
    }

    private fun bootstrap() {
        val token = storage.getString(SecureStorageKeys.JWT_TOKEN)
        val user = storage.getString(SecureStorageKeys.USER_PROFILE_JSON)?.let { json ->
            runCatching { sharedJson.decodeFromString<StaffUser>(json) }.getOrNull()
        }
        // The session is restored only when the token is non-blank and the stored profile decodes.
        // A corrupt profile decodes to null through runCatching and counts as signed out, but
        // storage is left as it was.
        if (token.isNullOrBlank() || user == null) {
            BearerTokenCache.update(null)
            _state.value = StaffSessionState.Unauthenticated
            return
        }
        // The token goes into the cache before the state changes, so requests started by state
        // observers carry it.
        BearerTokenCache.update(token)
        _state.value = StaffSessionState.Authenticated(token = token, user = user)
    }

    /**
     * Null unless the state is Authenticated.
     */
    fun currentUser(): StaffUser? = (_state.value as? StaffSessionState.Authenticated)?.user

    fun login(token: String, user: StaffUser) {
        storage.putString(SecureStorageKeys.JWT_TOKEN, token)
        storage.putString(SecureStorageKeys.USER_PROFILE_JSON, sharedJson.encodeToString(user))
        // The user id is written here, but bootstrap reads only the token and profile.
        storage.putString(SecureStorageKeys.USER_ID, user.id)
        BearerTokenCache.update(token)
        _state.value = StaffSessionState.Authenticated(token = token, user = user)
    }

    fun logout() {
        BearerTokenCache.update(null)
        storage.clear()
        _state.value = StaffSessionState.Unauthenticated
    }
}
