/*
 * Keeps a paginated course list for one screen in a single state flow. It loads the first page,
 * appends later pages, and re-fetches page 1 whenever a realtime event arrives. loadFirstPage
 * starts the realtime subscription and resets the list, so it should run before loadNextPage. A
 * silent refresh replaces the list without touching the loading flag or the error.
 */
package com.jalrovik.icab.shared.presentation.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CoursesListViewModel(
    private val repo: CourseRepository,
    private val realtime: ClientRealtime,
) : ViewModel() {

    private val _state = MutableStateFlow(CoursesListUiState())
    val state: StateFlow<CoursesListUiState> = _state.asStateFlow()

    private var realtimeJob: Job? = null
    private fun observeRealtime() {
        // Repeated loadFirstPage calls would otherwise stack collectors. A finished or cancelled
        // job lets a new subscription start.
        if (realtimeJob?.isActive == true) return
        realtimeJob = viewModelScope.launch {
            realtime.events.collect {
                // Any realtime event → refresh page 1 silently.
                refreshFirstPageSilently()
            }
        }
    }

    private fun refreshFirstPageSilently() {
        viewModelScope.launch {
            // The filter is read when the refresh starts. A failure is ignored, so a silent
            // refresh never shows an error. A success replaces the whole list with page 1, which
            // drops any later pages already loaded.
            val result = repo.listCourses(page = 1, statusFilter = state.value.statusFilter)
            if (result is ApiResult.Success) {
                _state.update {
                    it.copy(
                        courses = result.data.data,
                        page = result.data.pagination.page,
                        totalPages = result.data.pagination.totalPages,
                    )
                }
            }
        }
    }

    fun loadFirstPage(statusFilter: String? = null) {
        observeRealtime()
        // The list is cleared before the request, so the screen shows an empty loading state
        // rather than stale courses from the previous filter.
        _state.update { it.copy(isLoading = true, error = null, statusFilter = statusFilter, page = 1, totalPages = 1, courses = emptyList()) }
        viewModelScope.launch {
            when (val result = repo.listCourses(page = 1, statusFilter = statusFilter)) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        courses = result.data.data,
                        page = result.data.pagination.page,
                        totalPages = result.data.pagination.totalPages,
                        isLoading = false,
                    )
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = result.error)
                }
            }
        }
    }

    fun loadNextPage() {
        val current = state.value
        // Also returns while a first-page load is running, so two requests never fill the list at
        // once.
        if (current.isLoading || !current.hasMore) return
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            // With page 2 loaded, this asks for page 3 using the page and filter captured in
            // current, not whatever the state holds when the response arrives.
            when (val result = repo.listCourses(page = current.page + 1, statusFilter = current.statusFilter)) {
                is ApiResult.Success -> _state.update {
                    // Filtre changé ou page 1 rechargée pendant la requête : cette page est
                    // périmée et n'est pas ajoutée.
                    if (it.statusFilter != current.statusFilter || it.page != current.page) {
                        return@update it.copy(isLoading = false)
                    }
                    it.copy(
                        courses = it.courses + result.data.data,
                        page = result.data.pagination.page,
                        totalPages = result.data.pagination.totalPages,
                        isLoading = false,
                    )
                }
                is ApiResult.Failure -> _state.update {
                    it.copy(isLoading = false, error = result.error)
                }
            }
        }
    }
}
