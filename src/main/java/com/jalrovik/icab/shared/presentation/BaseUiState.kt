package com.jalrovik.icab.shared.presentation

import com.jalrovik.icab.shared.core.AppError

/**
 * Contrat commun à tous les états d'UI.
 */
interface BaseUiState {
    /**
     * True while a login request is in flight; validation failures leave it unchanged.
     */
    val isLoading: Boolean
    /**
     * Null means no error to show; a new submit and dismissError clear it.
     */
    val error: AppError?
}
