/*
 * Drives the login screen: text edits are copied into one state flow, submit checks them locally,
 * then calls the repository on the view-model scope and writes loading, success or error back into
 * that same flow. Callers observe state and call dismissError once an error has been shown.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.PhoneUtils
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel partagé de connexion. Le numéro doit être convertible au format
 * compact, le mot de passe doit faire au moins 6 caractères.
 */
class LoginViewModel(
    private val auth: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Edits only store the raw text; all checks wait until submit.
     */
    fun onTelephoneChange(value: String) = _state.update { it.copy(telephoneRaw = value) }
    fun onPasswordChange(value: String) = _state.update { it.copy(password = value) }

    fun submit() {
        // Both fields are read once here, so edits made while the request runs do not change what
        // is sent.
        val phone = PhoneUtils.toCompact(_state.value.telephoneRaw)
        val password = _state.value.password
        // A failed local check only sets error: isLoading is left as it was and no request is
        // made.
        if (phone == null) {
            _state.update { it.copy(error = AppError.InvalidEntries("Numéro de téléphone invalide.")) }
            return
        }
        if (password.length < 6) {
            _state.update { it.copy(error = AppError.InvalidEntries("Le mot de passe doit faire au moins 6 caractères.")) }
            return
        }

        // Clearing error here hides any earlier message while the new request runs.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.login(phone, password)) {
                is ApiResult.Success ->
                    _state.update { it.copy(isLoading = false, authenticated = true) }
                is ApiResult.Failure ->
                    _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
}
