package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Appareil qui se connecte par appariement : `start` (identifiant) → session ;
 * ce ViewModel `poll` toutes les 2 s puis `exchange` une fois APPROVED.
 */
class StaffPairingInitiatorViewModel(
    private val auth: StaffAuthRepository,
) : ViewModel() {

    enum class Status { IDLE, PENDING, APPROVED, REJECTED, EXPIRED }

    data class UiState(
        val identifiant: String = "",
        val starting: Boolean = false,
        val status: Status = Status.IDLE,
        val method: PairingMethod? = null,
        /** Numéro renvoyé par `startPairing` selon la méthode d'appariement. */
        val number: Int? = null,
        val error: String? = null,
        /** Vrai une fois l'échange de tokens réussi. */
        val authenticated: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var sessionId: String? = null
    private var startJob: Job? = null
    private var pollJob: Job? = null

    fun onIdentifiantChange(value: String) = _state.update { it.copy(identifiant = value, error = null) }

    fun start() {
        // Whitespace alone counts as empty, and the trimmed value is what gets sent.
        val id = _state.value.identifiant.trim()
        if (id.isEmpty()) {
            _state.update { it.copy(error = "Identifiant requis.") }; return
        }
        // This ignores a second tap while a start request is still in flight.
        if (_state.value.starting) return
        _state.update { it.copy(starting = true, error = null) }
        startJob = viewModelScope.launch {
            val r = auth.startPairing(id)
            // Un reset() pendant la requête annule ce job : la réponse tardive est ignorée.
            if (!isActive) return@launch
            when (r) {
                is ApiResult.Success -> {
                    // This must be stored before startPolling, which reads sessionId and does
                    // nothing when it is null.
                    sessionId = r.data.sessionId
                    _state.update {
                        it.copy(
                            starting = false, status = Status.PENDING,
                            method = r.data.method, number = r.data.payload.number,
                        )
                    }
                    startPolling()
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(starting = false, error = r.error.userMessage)
                }
            }
        }
    }

    /** Poll 2 s, 5 min max ; APPROVED → `exchange`, REJECTED/EXPIRED → arrêt. */
    private fun startPolling() {
        // This cancels any earlier loop so only one poll runs per session.
        pollJob?.cancel()
        val sid = sessionId ?: return
        pollJob = viewModelScope.launch {
            // 150 ticks of 2 s each cap polling at 300 s, which is 5 minutes.
            repeat(150) {
                // This is checked before each wait, so a reset or a status change stops the loop
                // within one tick.
                if (_state.value.status != Status.PENDING) return@launch
                delay(2000)
                when (val r = auth.pollPairing(sid)) {
                    is ApiResult.Success -> when (r.data.status) {
                        // Un échange échoué laisse PENDING : le tick suivant le retente.
                        "APPROVED" -> exchange(sid)
                        "REJECTED" -> { _state.update { it.copy(status = Status.REJECTED) }; return@launch }
                        "EXPIRED" -> { _state.update { it.copy(status = Status.EXPIRED) }; return@launch }
                        else -> Unit // PENDING → on continue
                    }
                    is ApiResult.Failure -> Unit // Réseau transitoire : retente au prochain tick
                }
            }
            // The cap was reached without a final answer from the server, so the session is marked
            // EXPIRED locally.
            if (_state.value.status == Status.PENDING) {
                _state.update { it.copy(status = Status.EXPIRED) }
            }
        }
    }

    /** Récupération des tokens après approbation : succès → APPROVED et authentifié. */
    private suspend fun exchange(sid: String) {
        when (val r = auth.exchangePairing(sid)) {
            is ApiResult.Success -> _state.update { it.copy(status = Status.APPROVED, authenticated = true, error = null) }
            is ApiResult.Failure -> {
                // Échec de l'échange : reste en PENDING avec le message d'erreur, la boucle retente.
                _state.update { it.copy(status = Status.PENDING, error = r.error.userMessage) }
            }
        }
    }

    fun reset() {
        // Start and polling are cancelled first so they cannot write into the fresh state.
        startJob?.cancel()
        pollJob?.cancel()
        sessionId = null
        _state.value = UiState()
    }
}
