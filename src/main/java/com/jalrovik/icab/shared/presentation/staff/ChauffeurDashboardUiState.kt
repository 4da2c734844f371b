/*
 * Holds the chauffeur dashboard state, where dashboard stays null until set and isLoading and
 * error come from BaseUiState.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.DashboardChauffeur
import com.jalrovik.icab.shared.presentation.BaseUiState

data class ChauffeurDashboardUiState(
    val dashboard: DashboardChauffeur? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
