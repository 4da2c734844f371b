/*
 * Holds the detail-screen state for one chauffeur course and moves that course through its
 * statuses via the repository. load stores the id and fetches the course; each action goes through
 * runAction, and on success the course is fetched again so the shown status matches the
 * repository's. Errors stay in state until dismissError clears them.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChauffeurCourseDetailViewModel(private val repo: ChauffeurRepository) : ViewModel() {

    private val _state = MutableStateFlow(ChauffeurCourseDetailUiState())
    val state: StateFlow<ChauffeurCourseDetailUiState> = _state.asStateFlow()

    /**
     * Set only by load; while null, fetch and every action return without doing anything.
     */
    private var courseId: String? = null

    fun load(id: String) {
        courseId = id
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch { fetch() }
    }

    private suspend fun fetch() {
        val id = courseId ?: return
        when (val r = repo.course(id)) {
            is ApiResult.Success -> _state.update { it.copy(course = r.data, isLoading = false) }
            is ApiResult.Failure -> _state.update { it.copy(error = r.error, isLoading = false) }
        }
    }

    /**
     * Shared path for the status actions: block gets the stored id; success clears the flag and
     * refetches, failure records the error and keeps the current course.
     */
    private fun runAction(block: suspend (String) -> ApiResult<*>) {
        val id = courseId ?: return
        _state.update { it.copy(actionInProgress = true, error = null) }
        viewModelScope.launch {
            when (val r = block(id)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(actionInProgress = false) }
                    // isLoading is not raised for this reload, so only actionInProgress marks the
                    // action.
                    fetch()
                }
                is ApiResult.Failure -> _state.update { it.copy(actionInProgress = false, error = r.error) }
            }
        }
    }

    /** Chauffeur arrivé au point de prise en charge → passe la course en attente. */
    fun arrived() = runAction { repo.waiting(it) }

    /** Démarrer la course. */
    fun start() = runAction { repo.start(it) }

    /** Terminer la course. */
    fun complete() = runAction { repo.complete(it) }

    /** Enregistre le mode de paiement de la course puis recharge celle-ci. */
    fun setModePaiement(mode: String) = runAction { repo.setModePaiement(it, mode) }

    fun dismissError() { _state.update { it.copy(error = null) } }
}
