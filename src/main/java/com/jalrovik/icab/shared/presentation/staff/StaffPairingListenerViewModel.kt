/*
 * Keeps one polling loop for pending pairing prompts running while the staff session is
 * authenticated and publishes the current prompt, a busy flag and an error message as state flows.
 * Changes in session state start or stop the loop, while the approve and reject actions go through
 * runAction, which clears the prompt on success.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PendingPairing
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Counted after each request finishes, so the real period is three seconds plus the request's
 * duration.
 */
private const val POLL_INTERVAL_MS = 3_000L

/**
 * Global listener for outstanding pairing prompts.
 *
 * This view-model polls the pending pairing endpoint every few seconds while
 * the staff session is authenticated, and exposes the active prompt.
 *
 * Once the user successfully approves or rejects, the pending field is
 * cleared. If a subsequent prompt arrives, it shows again. The poll stops when
 * the session is unauthenticated.
 */
class StaffPairingListenerViewModel(
    private val auth: StaffAuthRepository,
    private val session: StaffSessionManager,
) : ViewModel() {

    private val _pending = MutableStateFlow<PendingPairing?>(null)
    val pending: StateFlow<PendingPairing?> = _pending.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            // Repeated Authenticated emissions do not start a second loop because startPolling
            // returns early while the current job is active.
            session.state.collectLatest { state ->
                if (state is StaffSessionState.Authenticated) {
                    startPolling()
                } else {
                    stopPolling()
                }
            }
        }
    }

    private fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                // Thrown exceptions are swallowed here so one bad request does not end the loop,
                // and a Failure leaves the last prompt in place.
                runCatching {
                    // A Success overwrites the prompt with whatever the server returns, including
                    // null, so a prompt that was dismissed or cleared comes back on the next poll
                    // if it is still pending.
                    when (val result = auth.getPendingPairing()) {
                        is ApiResult.Success -> _pending.value = result.data.pending
                        is ApiResult.Failure -> { /* silent — keep last known */ }
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        // Leaves no stale prompt or error visible after the session ends.
        _pending.value = null
        _error.value = null
    }

    /**
     * Only clears local state, so the next successful poll can show the prompt again.
     */
    fun dismiss() {
        _pending.value = null
        _error.value = null
    }

    fun approveNumber(sessionId: String, number: Int) {
        runAction { auth.approvePairing(sessionId, number) }
    }

    fun approvePush(sessionId: String) {
        runAction { auth.approvePairing(sessionId) }
    }

    fun reject(sessionId: String) {
        runAction { auth.rejectPairing(sessionId) }
    }

    private fun runAction(block: suspend () -> ApiResult<*>) {
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            // getOrNull turns a thrown exception into null, which falls to the else branch and its
            // generic message.
            when (val result = runCatching { block() }.getOrNull()) {
                is ApiResult.Success -> _pending.value = null
                is ApiResult.Failure -> _error.value = result.error.userMessage
                else -> _error.value = "Action impossible. Vérifiez votre connexion et réessayez."
            }
            _busy.value = false
        }
    }
}
