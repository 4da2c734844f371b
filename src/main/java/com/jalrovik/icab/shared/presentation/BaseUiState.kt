package com.jalrovik.icab.shared.presentation

import com.jalrovik.icab.shared.core.AppError

/**
 * Contrat commun à tous les états d'UI.
 */
interface BaseUiState {
    /**
     * True while a request is in flight.
     */
    val isLoading: Boolean
    /**
     * Null means no error to show.
     */
    val error: AppError?
}
