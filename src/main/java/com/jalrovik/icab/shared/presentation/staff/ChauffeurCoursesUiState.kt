/*
 * List-screen state: courses start empty, and BaseUiState's loading and error fields sit beside a
 * separate flag for running actions.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

data class ChauffeurCoursesUiState(
    val courses: List<Course> = emptyList(),
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
    val actionInProgress: Boolean = false,
) : BaseUiState
