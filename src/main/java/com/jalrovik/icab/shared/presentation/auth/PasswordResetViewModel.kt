/*
 * Drives a two-step password reset screen. requestOtp normalizes the phone number and asks
 * AuthRepository to send a code; on success the state moves to the OtpAndPassword step.
 * confirmReset then checks the code, password length and confirmation before calling
 * resetPassword. All screen data lives in one immutable PasswordResetUiState inside a
 * MutableStateFlow, replaced atomically through update and exposed read-only as state.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH
import com.jalrovik.icab.shared.core.PhoneUtils
import com.jalrovik.icab.shared.domain.repository.AuthRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PasswordResetViewModel(
    private val auth: AuthRepository
) : ViewModel() {

    private val _state = MutableStateFlow(PasswordResetUiState())
    val state: StateFlow<PasswordResetUiState> = _state.asStateFlow()

    fun onTelephoneChange(value: String) {
        _state.update { it.copy(telephone = value) }
    }

    fun onOtpChange(value: String) {
        // Keeps digits only and cuts the result to OTP_CODE_LENGTH characters, so spaces or dashes
        // in a pasted code disappear before confirmReset checks the length.
        _state.update { it.copy(otpCode = value.filter { c -> c.isDigit() }.take(OTP_CODE_LENGTH)) }
    }

    fun onPasswordChange(value: String) {
        _state.update { it.copy(password = value) }
    }

    fun onConfirmPasswordChange(value: String) {
        _state.update { it.copy(confirmPassword = value) }
    }

    fun requestOtp() {
        // A null result means the number could not be normalized, so the error is set and no
        // request or loading flag is started.
        val compact = PhoneUtils.toCompact(state.value.telephone)
        if (compact == null) {
            _state.update { it.copy(error = AppError.InvalidEntries("Numéro de téléphone invalide.")) }
            return
        }
        // Clears any earlier error when loading starts, so a stale message is not shown while the
        // request is in flight.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.requestPasswordReset(compact)) {
                is ApiResult.Success -> _state.update {
                    // Stores the compact phone form, so confirmReset later sends the same number
                    // the code was requested for.
                    it.copy(
                        step = PasswordResetStep.OtpAndPassword,
                        telephone = compact, // Use normalized version
                        isLoading = false,
                        otpSent = true,
                        successMessage = "Code SMS envoyé avec succès !"
                    )
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    fun confirmReset() {
        // The coroutine uses this snapshot, so edits made while the request runs do not change
        // what is sent.
        val s = state.value
        // Only the length needs checking, because onOtpChange already removed any non-digits.
        if (s.otpCode.length != OTP_CODE_LENGTH) {
            _state.update { it.copy(error = AppError.InvalidEntries("Code OTP à 6 chiffres requis.")) }
            return
        }
        if (s.password.length < 6) {
            _state.update { it.copy(error = AppError.InvalidEntries("Le mot de passe doit faire au moins 6 caractères.")) }
            return
        }
        if (s.password != s.confirmPassword) {
            _state.update { it.copy(error = AppError.InvalidEntries("Les mots de passe ne correspondent pas.")) }
            return
        }

        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val result = auth.resetPassword(s.telephone, s.otpCode, s.password)) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        isLoading = false,
                        resetDone = true,
                        successMessage = "Mot de passe modifié avec succès !"
                    )
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = result.error) }
            }
        }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    fun dismissSuccess() {
        _state.update { it.copy(successMessage = null) }
    }
}
