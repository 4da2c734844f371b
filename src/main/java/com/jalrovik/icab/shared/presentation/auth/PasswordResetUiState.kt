/*
 * Immutable screen state for a password reset flow, holding the current step, the typed inputs,
 * and flags for a sent code and a finished reset.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

/**
 * With all defaults it starts on the Phone step, with empty inputs, no loading and no error.
 */
data class PasswordResetUiState(
    val step: PasswordResetStep = PasswordResetStep.Phone,
    val telephone: String = "",
    val otpCode: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val otpSent: Boolean = false,
    val resetDone: Boolean = false,
    val successMessage: String? = null,
) : BaseUiState
