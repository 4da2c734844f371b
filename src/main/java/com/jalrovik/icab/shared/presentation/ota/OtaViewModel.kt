/*
 * Keeps the state of the OTA update prompt in one mutable flow and exposes it to the UI as a
 * read-only StateFlow. check runs only when no check is in flight and the debounce window has
 * passed. It then calls the repository in viewModelScope and folds the result into state, with
 * applyDecision mapping each decision to the release and the mandatory flag. dismissForSession
 * sets only a flag, which a later Mandatory decision clears.
 */
package com.jalrovik.icab.shared.presentation.ota

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.UpdateDecision
import com.jalrovik.icab.shared.domain.repository.isBenignOtaError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OtaViewModel(
    private val repo: OtaRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(OtaUiState())
    val state: StateFlow<OtaUiState> = _state.asStateFlow()

    /**
     * Lance un check si rien ne tourne déjà et que le dernier check
     * est plus vieux que [minIntervalMs].
     */
    fun check(nowMs: Long, minIntervalMs: Long = 5L * 60L * 1000L) {
        // isChecking is set before the launch and cleared on every completion path, so a call made
        // while the coroutine runs returns here.
        if (_state.value.isChecking) {
            println("[OTA] check skip — already in progress")
            return
        }
        val last = _state.value.lastCheckAtMs
        // A lastCheckAtMs of 0 means no successful check yet, so the first call always passes.
        // Example: last=1_000_000 and now=1_200_000 with the default 300_000 ms give 200_000 <
        // 300_000, so the call is skipped.
        if (last > 0L && nowMs - last < minIntervalMs) {
            println("[OTA] check skip — debounce active (last=${nowMs - last}ms ago, min=${minIntervalMs}ms)")
            return
        }

        println("[OTA] check started")
        // Clears the previous error so it does not outlive a new attempt.
        _state.update { it.copy(isChecking = true, error = null) }
        viewModelScope.launch {
            when (val result = repo.checkForUpdate()) {
                is ApiResult.Success -> {
                    println("[OTA] check success — decision=${result.data::class.simpleName}")
                    // The stored timestamp is the nowMs passed to check, not the time the result
                    // arrived.
                    applyDecision(result.data, nowMs)
                }
                is ApiResult.Failure -> {
                    println("[OTA] check failure — error=${result.error::class.simpleName} message=${result.error.userMessage}")
                    // Les erreurs OTA bénignes ne sont pas exposées comme état d'erreur.
                    _state.update {
                        // lastCheckAtMs is left unchanged on failure, so the debounce does not
                        // block a retry.
                        it.copy(
                            isChecking = false,
                            error = if (isBenignOtaError(result.error)) null else result.error,
                        )
                    }
                }
            }
        }
    }

    /** Marque le prompt comme « refusé pour la session ». Pas de
     *  persistance disque. */
    fun dismissForSession() {
        // available and mandatory stay as they are.
        _state.update { it.copy(dismissedForSession = true) }
    }

    private fun applyDecision(decision: UpdateDecision, nowMs: Long) {
        when (decision) {
            UpdateDecision.UpToDate -> {
                // dismissedForSession is left as it was.
                _state.update {
                    it.copy(
                        isChecking = false,
                        available = null,
                        mandatory = false,
                        lastCheckAtMs = nowMs,
                    )
                }
            }
            is UpdateDecision.Available -> {
                // Any earlier dismissal is kept, so a prompt refused this session stays refused.
                _state.update {
                    it.copy(
                        isChecking = false,
                        available = decision.release,
                        mandatory = false,
                        lastCheckAtMs = nowMs,
                    )
                }
            }
            is UpdateDecision.Mandatory -> {
                _state.update {
                    it.copy(
                        isChecking = false,
                        available = decision.release,
                        mandatory = true,
                        lastCheckAtMs = nowMs,
                        // Mandatory bypass dismissForSession (rappel systématique).
                        dismissedForSession = false,
                    )
                }
            }
        }
    }
}
