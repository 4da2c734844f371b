package com.jalrovik.icab.shared.presentation.onboarding

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

/**
 * State for the onboarding flow (registration → OTP).
 */
data class OnboardingUiState(
    val draft: RegistrationDraft = RegistrationDraft(),
    val otpCooldownSec: Int = 0,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    /** Set once registration has succeeded. */
    val registered: Boolean = false,
    /** Set when the OTP code has been sent. */
    val otpSent: Boolean = false,
    val otpVerified: Boolean = false,
    val otpSkipped: Boolean = false,
    /** Optional confirmation message to show the user. */
    val successMessage: String? = null,
) : BaseUiState
