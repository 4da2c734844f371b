package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PendingPairing
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Delay between two polls for a pending pairing. */
private const val POLL_INTERVAL_MS = 3_000L

/**
 * Tracks pending pairings for the signed-in user.
 *
 * Pending pairings are polled periodically. While no user is signed in,
 * polling stays stopped.
 */
class PairingListenerViewModel(
    private val auth: AuthRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _pending = MutableStateFlow<PendingPairing?>(null)
    val pending: StateFlow<PendingPairing?> = _pending.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var pollJob: Job? = null

    init {
        // React to authentication changes: start on sign-in, stop on sign-out.
        viewModelScope.launch {
            session.state.collectLatest { state ->
                if (state is SessionState.Authenticated) startPolling() else stopPolling()
            }
        }
    }

    private fun startPolling() {
        // Guards against a second loop when Authenticated is emitted again while polling already
        // runs, so there is only one poll loop at a time.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                try {
                    when (val result = auth.getPendingPairing()) {
                        is ApiResult.Success -> _pending.value = result.data.pending
                        is ApiResult.Failure -> Unit // failed poll: keep the last known state
                    }
                } catch (e: Throwable) { /* ignored, retried on the next poll */ }
                // The first poll runs at once, and the wait follows every attempt, including
                // failures, so requests are spaced by 3 s plus the request time.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        // Clearing on sign-out keeps the next signed-in user from seeing the previous user's
        // pending pairing.
        _pending.value = null
        _error.value = null
    }

    /** Clears the pending pairing and error without acting on the pairing. */
    fun dismiss() {
        _pending.value = null
        _error.value = null
    }

    fun approveNumber(sessionId: String, number: Int) {
        runAction { auth.approvePairing(sessionId, number = number) }
    }

    fun approveQr(sessionId: String, qrToken: String) {
        runAction { auth.approvePairing(sessionId, qrToken = qrToken) }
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
            // A thrown exception becomes null here and falls to the generic message, so busy is
            // always reset below. On failure the pending pairing is kept so the user can retry.
            // Only success clears it.
            when (val result = runCatching { block() }.getOrNull()) {
                is ApiResult.Success -> _pending.value = null
                is ApiResult.Failure -> _error.value = result.error.userMessage
                else -> _error.value = "Action impossible. Vérifiez votre connexion et réessayez."
            }
            _busy.value = false
        }
    }
}
