/*
 * Holds the piece-submission screen state: a loading flag, the last error, and whether an upload
 * has succeeded.
 */
package com.jalrovik.icab.shared.presentation.piece

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PieceUiState(
    val submitted: Boolean = false,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
