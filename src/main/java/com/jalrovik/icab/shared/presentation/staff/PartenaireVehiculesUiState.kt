/*
 * Holds the partner vehicle list screen state: vehicules starts empty and selected starts null,
 * next to the shared loading and error flags.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.StaffVehicule
import com.jalrovik.icab.shared.presentation.BaseUiState

data class PartenaireVehiculesUiState(
    val vehicules: List<StaffVehicule> = emptyList(),
    val selected: StaffVehicule? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
