/*
 * Loads the chauffeur dashboard into observable state: load() marks loading at once, then a
 * viewModelScope coroutine writes either the data or the error.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChauffeurDashboardViewModel(private val repo: ChauffeurRepository) : ViewModel() {
    private val _state = MutableStateFlow(ChauffeurDashboardUiState())
    val state: StateFlow<ChauffeurDashboardUiState> = _state.asStateFlow()

    fun load() {
        // Clearing error here means a later success shows no stale error. On failure the previous
        // dashboard is kept, since only isLoading and error change.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val r = repo.dashboard()) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, dashboard = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }
}
