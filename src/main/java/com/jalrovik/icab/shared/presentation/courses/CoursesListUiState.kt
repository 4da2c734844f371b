package com.jalrovik.icab.shared.presentation.courses

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.presentation.BaseUiState

/**
 * Liste paginée des courses du client ; [statusFilter] null = tous les statuts.
 */
data class CoursesListUiState(
    val courses: List<Course> = emptyList(),
    val page: Int = 1,
    val totalPages: Int = 1,
    val statusFilter: String? = null,
    override val isLoading: Boolean = false,
    override val error: AppError? = null,
) : BaseUiState {
    /** Vrai tant qu'une page suivante reste à charger. */
    val hasMore: Boolean get() = page < totalPages
}
