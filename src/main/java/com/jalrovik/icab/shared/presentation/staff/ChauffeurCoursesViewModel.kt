/*
 * Drives the chauffeur course list screen through one StateFlow of ChauffeurCoursesUiState. load
 * and each action update the state at once, then finish in viewModelScope coroutines. fetch alone
 * replaces the list, and successful actions call it again to refresh.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChauffeurCoursesViewModel(
    private val repo: ChauffeurRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ChauffeurCoursesUiState())
    val state: StateFlow<ChauffeurCoursesUiState> = _state.asStateFlow()

    fun load() {
        // Clearing error here removes an old failure message as soon as a new load starts.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        // Always passes 1 and 50, so only that single call's result is shown.
        when (val result = repo.courses(1, 50)) {
            is ApiResult.Success -> {
                _state.update { it.copy(isLoading = false, courses = result.data.data) }
            }
            is ApiResult.Failure -> {
                // On failure the previous courses stay in place.
                _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    /**
     * Runs one repository call with actionInProgress set and any old error cleared. A Success
     * reloads the list, while a Failure keeps the current list and only records the error.
     */
    private fun runAction(block: suspend () -> ApiResult<*>) {
        _state.update { it.copy(actionInProgress = true, error = null) }
        viewModelScope.launch {
            when (val result = block()) {
                is ApiResult.Success -> {
                    _state.update { it.copy(actionInProgress = false) }
                    // The refresh runs in the same coroutine without raising isLoading, so the old
                    // list stays visible until fetch returns.
                    fetch()
                }
                is ApiResult.Failure -> {
                    _state.update { it.copy(actionInProgress = false, error = result.error) }
                }
            }
        }
    }

    /**
     * arrived calls repo.waiting, while the other three call the repository method of the same
     * name.
     */
    fun arrived(id: String) = runAction { repo.waiting(id) }
    fun start(id: String)   = runAction { repo.start(id) }
    fun complete(id: String) = runAction { repo.complete(id) }
    fun setModePaiement(id: String, mode: String) = runAction { repo.setModePaiement(id, mode) }

    fun dismissError() { _state.update { it.copy(error = null) } }
}
