/*
 * Holds the login form's raw input and the request status; authenticated turns true after a
 * successful login, and error holds what to show.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

data class LoginUiState(
    val telephoneRaw: String = "",
    val password: String = "",
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val authenticated: Boolean = false,
) : BaseUiState
