package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * PairingInitiatorViewModel — the sign-in pairing path. The passenger enters
 * their phone; the backend creates a pairing session; we poll until it is
 * APPROVED, then exchange it for the session credentials.
 *
 * Polling is bounded (150 polls, 2 s apart) and stops on any terminal state.
 * The exchange happens the moment the status flips APPROVED — if it fails we
 * surface the error and let the user retry via [reset].
 */
class PairingInitiatorViewModel(private val auth: AuthRepository) : ViewModel() {

    data class UiState(
        val telephone: String = "",
        val starting: Boolean = false,
        /** The session status; PENDING while polling, then a terminal value. */
        val status: Status = Status.IDLE,
        /** Pairing method and number-match payload of the started session. */
        val method: PairingMethod? = null,
        val number: Int? = null,
        val error: String? = null,
        val authenticated: Boolean = false,
    )

    enum class Status { IDLE, PENDING, APPROVED, REJECTED, EXPIRED }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var sessionId: String? = null
    private var startJob: Job? = null
    private var pollJob: Job? = null

    fun onTelephoneChange(value: String) = _state.update { it.copy(telephone = value, error = null) }

    fun start() {
        val tel = _state.value.telephone.trim()
        if (tel.isEmpty()) {
            _state.update { it.copy(error = "Numéro de téléphone requis.") }
            return
        }
        // Checked after the phone validation. `starting` is set before the coroutine launches, so
        // a second tap while the start request is in flight returns here.
        if (_state.value.starting) return
        _state.update { it.copy(starting = true, error = null) }
        startJob = viewModelScope.launch {
            val res = auth.startPairing(tel)
            // A reset() during the request cancels this job, and the late answer is dropped.
            if (!isActive) return@launch
            when (res) {
                is ApiResult.Success -> {
                    // Stored before startPolling(), which reads it and returns without polling if
                    // it is null.
                    sessionId = res.data.sessionId
                    _state.update {
                        it.copy(
                            starting = false,
                            status = Status.PENDING,
                            method = res.data.method,
                            number = res.data.payload.number,
                        )
                    }
                    startPolling()
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(starting = false, error = res.error.userMessage)
                }
            }
        }
    }

    private fun startPolling() {
        // Only one poll loop runs at a time; a new session cancels any earlier loop.
        pollJob?.cancel()
        val sid = sessionId ?: return
        pollJob = viewModelScope.launch {
            // ~5 min at 2 s per poll.
            repeat(150) {
                // Stops the loop before the next request once the status has left PENDING.
                if (_state.value.status != Status.PENDING) return@launch
                // The wait comes before each request, so the first poll is 2 s after start. A
                // reset() during the wait cancels it and ends the loop.
                delay(2_000)
                // A failed request is ignored but still uses up one of the 150 polls. Any status
                // string other than the three terminal ones keeps polling.
                when (val res = auth.pollPairing(sid)) {
                    is ApiResult.Success -> when (res.data.status) {
                        "APPROVED" -> {
                            // Runs inside the poll job, so reset() also cancels an exchange in
                            // progress. A failed exchange leaves PENDING, so the next tick retries.
                            exchange(sid)
                        }
                        "REJECTED" -> {
                            _state.update { it.copy(status = Status.REJECTED) }
                            return@launch
                        }
                        "EXPIRED" -> {
                            _state.update { it.copy(status = Status.EXPIRED) }
                            return@launch
                        }
                        else -> Unit // still PENDING — keep polling.
                    }
                    is ApiResult.Failure -> Unit // retry next tick.
                }
            }
            // 150 polls with no terminal answer count as an expired session.
            if (_state.value.status == Status.PENDING) {
                _state.update { it.copy(status = Status.EXPIRED) }
            }
        }
    }

    private suspend fun exchange(sid: String) {
        when (val res = auth.exchangePairing(sid)) {
            is ApiResult.Success -> _state.update {
                // APPROVED is set only after a successful exchange, so it always comes with
                // authenticated = true.
                it.copy(status = Status.APPROVED, authenticated = true, error = null)
            }
            is ApiResult.Failure -> _state.update {
                // Stay PENDING so the error shows and the next poll retries the exchange.
                it.copy(status = Status.PENDING, error = res.error.userMessage)
            }
        }
    }

    fun reset() {
        startJob?.cancel()
        pollJob?.cancel()
        sessionId = null
        _state.value = UiState()
    }
}
