/*
 * Loads the partner dashboard into observable state: load() sets isLoading and clears error at
 * once, then a viewModelScope coroutine fills in the fetched data or the failure.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.PartenaireRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PartenaireDashboardViewModel(private val repo: PartenaireRepository) : ViewModel() {
    private val _state = MutableStateFlow(PartenaireDashboardUiState())
    val state: StateFlow<PartenaireDashboardUiState> = _state.asStateFlow()

    fun load() {
        _state.update { it.copy(isLoading = true, error = null) }
        // The coroutine is cancelled along with the ViewModel. Each load() call launches its own
        // request, so whichever request finishes last sets the state.
        viewModelScope.launch {
            when (val r = repo.dashboard()) {
                is ApiResult.Success -> _state.update { it.copy(isLoading = false, dashboard = r.data) }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = r.error) }
            }
        }
    }
}
