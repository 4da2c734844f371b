/*
 * Home tracking screen state: the currently active course, null when none, plus the shared loading
 * and error fields.
 */
package com.jalrovik.icab.shared.presentation.home

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class HomeTrackingUiState(
    val activeCourse: Course? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState
