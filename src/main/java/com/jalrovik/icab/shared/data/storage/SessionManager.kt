/*
 * Holds the login session as a StateFlow, restoring it from SecureStorage at construction and
 * keeping BearerTokenCache in step with the current token. bootstrap ends in Authenticated only
 * when a non-blank token and a decodable profile are both stored. login, updateUser and logout
 * write storage first and then publish the new state. A handler on SessionInvalidationBus logs out
 * an authenticated session. The class also keeps a one-shot OTP token and a registration draft
 * that expires 24 hours after it was saved.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.SessionInvalidationBus
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.ClientUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class SessionManager(
    private val storage: SecureStorage,
) {
    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    init {
        bootstrap()
        SessionInvalidationBus.setHandler {
            // Only an authenticated session is logged out, so repeated invalidation signals do not
            // wipe storage again.
            if (_state.value is SessionState.Authenticated) {
                logout()
            }
        }
    }

    private fun bootstrap() {
        val token = storage.getString(SecureStorageKeys.JWT_TOKEN)
        val userJson = storage.getString(SecureStorageKeys.USER_PROFILE_JSON)
        if (token.isNullOrBlank() || userJson.isNullOrBlank()) {
            BearerTokenCache.update(null)
            _state.value = SessionState.Unauthenticated
            return
        }
        // A stored profile that no longer decodes as ClientUser counts as no session, but the
        // stored entries are left in place.
        val user = runCatching { sharedJson.decodeFromString<ClientUser>(userJson) }.getOrNull()
        if (user == null) {
            BearerTokenCache.update(null)
            _state.value = SessionState.Unauthenticated
            return
        }
        BearerTokenCache.update(token)
        _state.value = SessionState.Authenticated(token = token, user = user)
    }

    fun login(token: String, user: ClientUser) {
        val userJson = sharedJson.encodeToString(user)
        storage.putString(SecureStorageKeys.JWT_TOKEN, token)
        storage.putString(SecureStorageKeys.USER_PROFILE_JSON, userJson)
        // USER_ID is written here but not read anywhere in this class.
        storage.putString(SecureStorageKeys.USER_ID, user.id)
        BearerTokenCache.update(token)
        _state.value = SessionState.Authenticated(token = token, user = user)
    }

    fun updateUser(user: ClientUser) {
        // Ignored unless authenticated, so this call can never create a session.
        val current = _state.value as? SessionState.Authenticated ?: return
        val userJson = sharedJson.encodeToString(user)
        storage.putString(SecureStorageKeys.USER_PROFILE_JSON, userJson)
        _state.value = current.copy(user = user)
    }

    fun currentToken(): String? = (_state.value as? SessionState.Authenticated)?.token

    fun logout() {
        BearerTokenCache.update(null)
        // storage.clear drops every entry, including any OTP token, registration draft and install
        // device id, not just the session keys.
        storage.clear()
        _state.value = SessionState.Unauthenticated
    }

    fun storeOtpToken(token: String) {
        storage.putString(SecureStorageKeys.OTP_TOKEN, token)
    }

    fun consumeOtpToken(): String? {
        val token = storage.getString(SecureStorageKeys.OTP_TOKEN)
        // Reading and then removing means a stored token is returned at most once; remove skips
        // the write when the key is absent.
        storage.remove(SecureStorageKeys.OTP_TOKEN)
        return token
    }

    fun saveRegistrationDraft(json: String) {
        storage.putString(SecureStorageKeys.REGISTRATION_DRAFT, json)
        storage.putString(SecureStorageKeys.REGISTRATION_DRAFT_AT, Clock.System.now().toEpochMilliseconds().toString())
    }

    fun loadRegistrationDraft(): String? {
        val json = storage.getString(SecureStorageKeys.REGISTRATION_DRAFT)
        if (json.isNullOrBlank()) return null
        val savedAt = storage.getString(SecureStorageKeys.REGISTRATION_DRAFT_AT)?.toLongOrNull()
        // A missing or unparsable timestamp counts as expired. For example, a draft saved at 1,000
        // ms and read at 86,401,001 ms is 86,400,001 ms old, past the limit, so it is cleared;
        // exactly 24 hours old is still returned.
        if (savedAt == null || Clock.System.now().toEpochMilliseconds() - savedAt > REGISTRATION_DRAFT_TTL_MS) {
            clearRegistrationDraft()
            return null
        }
        return json
    }

    /**
     * Checking can delete an expired draft as a side effect.
     */
    fun hasPendingRegistration(): Boolean = loadRegistrationDraft() != null

    fun clearRegistrationDraft() {
        storage.remove(SecureStorageKeys.REGISTRATION_DRAFT)
        storage.remove(SecureStorageKeys.REGISTRATION_DRAFT_AT)
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val REGISTRATION_DRAFT_TTL_MS = 24L * 60 * 60 * 1000
    }
}
