/*
 * Holds the partner dashboard screen state: dashboard stays null until a successful load, next to
 * the shared loading and error flags.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PartenaireDashboardUiState(
    val dashboard: DashboardPartenaire? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
