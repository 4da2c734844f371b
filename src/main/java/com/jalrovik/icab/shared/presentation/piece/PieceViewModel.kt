/*
 * Uploads a piece (type, numero, recto and an optional verso) through the repository and exposes
 * progress as a read-only state flow. submit sets loading, launches the upload in viewModelScope,
 * then records either submitted or the failure's error; reset restores the default state.
 */
package com.jalrovik.icab.shared.presentation.piece

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.UploadPiecePayload
import com.jalrovik.icab.shared.domain.repository.ClientRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PieceViewModel(private val repo: ClientRepository) : ViewModel() {

    private val _state = MutableStateFlow(PieceUiState())
    val state: StateFlow<PieceUiState> = _state.asStateFlow()

    fun submit(type: String, numero: String, recto: FileBytes, verso: FileBytes?) {
        // Calls made while an upload is still running are ignored, so a double tap sends only one
        // request.
        if (_state.value.isLoading) return
        // Clears any earlier error before the new attempt starts.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val res = repo.uploadPiece(UploadPiecePayload(type, numero, recto, verso))) {
                is ApiResult.Success -> _state.update {
                    it.copy(isLoading = false, submitted = true)
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = res.error)
                }
            }
        }
    }

    fun reset() {
        _state.update { PieceUiState() }
    }
}
