/*
 * Loads messages from the repository into an observable state; each loadMessages call raises the
 * loading flag, then one coroutine either replaces the list or records the error.
 */
package com.jalrovik.icab.shared.presentation.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessagesViewModel(private val repo: MessageRepository) : ViewModel() {
    private val _state = MutableStateFlow(MessagesUiState())
    val state: StateFlow<MessagesUiState> = _state.asStateFlow()

    fun loadMessages() {
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            when (val r = repo.listMessages()) {
                is ApiResult.Success -> _state.update {
                    // Replaces the whole list with the repository result instead of appending to
                    // it.
                    it.copy(isLoading = false, messages = r.data)
                }
                is ApiResult.Failure -> _state.update {
                    // On failure the previous message list is kept; only the loading flag and the
                    // error change.
                    it.copy(isLoading = false, error = r.error)
                }
            }
        }
    }
}
