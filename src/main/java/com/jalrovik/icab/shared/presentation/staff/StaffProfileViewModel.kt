/*
 * Drives the staff profile screen through one StateFlow of StaffProfileUiState, replaced via copy
 * on each change. changePassword validates a snapshot of the typed fields locally and only then
 * calls the repository on viewModelScope; the dismiss and consume methods clear flags after the UI
 * reacts.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class StaffProfileViewModel(
    private val auth: StaffAuthRepository,
    private val session: StaffSessionManager,
) : ViewModel() {

    /**
     * The user is read from the session once, at construction; nothing here refreshes it.
     */
    private val _state = MutableStateFlow(StaffProfileUiState(user = session.currentUser()))
    val state: StateFlow<StaffProfileUiState> = _state.asStateFlow()

    fun onCurrentPasswordChange(v: String) = _state.update { it.copy(currentPassword = v) }
    fun onNewPasswordChange(v: String) = _state.update { it.copy(newPassword = v) }
    fun onConfirmPasswordChange(v: String) = _state.update { it.copy(confirmPassword = v) }

    fun changePassword() {
        // Snapshot taken before launching, so the request sends the values as they were when
        // tapped, even if fields change mid-request.
        val s = state.value
        if (s.currentPassword.isBlank() || s.newPassword.isBlank()) {
            _state.update { it.copy(error = AppError.InvalidEntries("Tous les champs sont obligatoires.")) }
            return
        }
        // Checks run in order and stop at the first failure; a five-character new password such as
        // abc12 fails here even when confirmation matches.
        if (s.newPassword.length < 6) {
            _state.update { it.copy(error = AppError.InvalidEntries("Le nouveau mot de passe doit faire au moins 6 caractères.")) }
            return
        }
        if (s.newPassword != s.confirmPassword) {
            _state.update { it.copy(error = AppError.InvalidEntries("Les mots de passe ne correspondent pas.")) }
            return
        }
        _state.update { it.copy(isLoading = true, error = null, passwordChanged = false) }
        viewModelScope.launch {
            when (val r = auth.changePassword(s.currentPassword, s.newPassword)) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        isLoading = false, passwordChanged = true,
                        currentPassword = "", newPassword = "", confirmPassword = "",
                    )
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = r.error)
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch { auth.logout() }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
    /**
     * Resets the success flag so a recollected state does not report the change again.
     */
    fun consumePasswordChanged() = _state.update { it.copy(passwordChanged = false) }
}
