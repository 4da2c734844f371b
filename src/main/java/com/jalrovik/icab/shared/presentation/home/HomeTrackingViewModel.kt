package com.jalrovik.icab.shared.presentation.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Poll period in milliseconds: 10_000L is ten seconds.
 */
private const val POLL_INTERVAL_MS = 10_000L
private const val LIST_PAGE_SIZE = 10

/**
 * Suit l'état du (ou d'un) trajet actif pour la carte d'accueil client, via le temps réel
 * avec repli/complément par polling, et remonte la position GPS du client au backend
 * pendant la course.
 */
class HomeTrackingViewModel(
    private val repo: CourseRepository,
    private val realtime: ClientRealtime,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeTrackingUiState())
    val state: StateFlow<HomeTrackingUiState> = _state.asStateFlow()

    private var pollJob: Job? = null
    private var realtimeJob: Job? = null

    fun start() {
        // Souscrit au temps réel dès le début (sans effet si la souscription est déjà active).
        observeRealtime()
        // Ne relance pas le chargement initial si le polling est déjà actif — évite une
        // deuxième boucle de polling concurrente.
        if (pollJob?.isActive == true) return
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val res = repo.listCourses(page = 1, pageSize = LIST_PAGE_SIZE)) {
                is ApiResult.Success -> {
                    // Only the first 10 courses of page 1 are checked, and the first active one in
                    // list order wins; an active course further down is not found.
                    val active = res.data.data.firstOrNull { isActiveStatus(it.status) }
                    _state.update { it.copy(isLoading = false, activeCourse = active) }
                    if (active != null) startPolling(active.id)
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = res.error) }
            }
        }
    }

    /** Remonte la position du client au backend, seulement si une course est active. */
    fun reportPosition(latitude: Double, longitude: Double) {
        // Positions reported before the first load finishes, or after the course ends, are
        // dropped.
        if (_state.value.activeCourse == null) return
        viewModelScope.launch { repo.reportPosition(latitude, longitude) }
    }

    fun stop() {
        // N'arrête QUE le polling de repli. Le temps réel (`realtimeJob`) reste actif jusqu'à
        // onCleared() : il resynchronise l'état à chaque événement reçu.
        pollJob?.cancel()
        pollJob = null
    }

    private fun observeRealtime() {
        if (realtimeJob?.isActive == true) return
        realtimeJob = viewModelScope.launch {
            realtime.events.collect {
                // L'event sert juste de signal "l'état de mes courses a changé" — pas de confiance
                // aveugle au type d'event : on re-synchronise l'état réel depuis l'API.
                forceRefresh()
            }
        }
    }

    private fun forceRefresh() {
        viewModelScope.launch {
            when (val res = repo.listCourses(page = 1, pageSize = LIST_PAGE_SIZE)) {
                is ApiResult.Success -> {
                    val active = res.data.data.firstOrNull { isActiveStatus(it.status) }
                    _state.update { it.copy(activeCourse = active) }
                    if (active != null) {
                        // Ne (re)lance le polling que s'il n'est pas déjà actif — évite le doublon
                        // si cet event arrive pendant qu'un poll court tourne déjà.
                        if (pollJob?.isActive != true) startPolling(active.id)
                    } else {
                        // No active course left: only polling stops, realtime keeps listening.
                        stop()
                    }
                }
                is ApiResult.Failure -> { /* silencieux */ }
            }
        }
    }

    private fun startPolling(initialId: String) {
        // Remplace (plutôt que d'ajouter) une précédente boucle : garantit qu'il n'y a jamais
        // plus d'une boucle de polling active à la fois, quelle que soit la raison de la relance.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            var currentId: String = initialId
            while (isActive) {
                // Waits before each fetch, so the first check runs 10 s after start; until then
                // the state comes from the list call that started the loop.
                delay(POLL_INTERVAL_MS)
                when (val res = repo.getCourse(currentId)) {
                    is ApiResult.Success -> {
                        val c = res.data
                        if (isActiveStatus(c.status)) {
                            _state.update { it.copy(activeCourse = c) }
                        } else {
                            // When the tracked course ends, polling moves to the next active
                            // course instead of stopping. If the list call fails, this is null
                            // too, so the course is cleared and the loop ends.
                            val next = findNextActive()
                            if (next != null) {
                                _state.update { it.copy(activeCourse = next) }
                                currentId = next.id
                            } else {
                                _state.update { it.copy(activeCourse = null) }
                                // The job then completes but stays assigned; start() and
                                // forceRefresh() test isActive, so a later event can still restart
                                // polling.
                                break
                            }
                        }
                    }
                    is ApiResult.Failure -> { /* réessaie au prochain tick */ }
                }
            }
        }
    }

    private suspend fun findNextActive(): Course? =
        when (val r = repo.listCourses(page = 1, pageSize = LIST_PAGE_SIZE)) {
            is ApiResult.Success -> r.data.data.firstOrNull { isActiveStatus(it.status) }
            is ApiResult.Failure -> null
        }

    override fun onCleared() {
        stop()
        realtimeJob?.cancel()
        realtimeJob = null
        super.onCleared()
    }

    /**
     * Uppercases and drops underscores before matching, so "started" and "Started" both become
     * "STARTED"; "IN_PROGRESS" becomes "INPROGRESS", which is not in the list and counts as
     * inactive.
     */
    private fun isActiveStatus(status: String): Boolean = when (status.uppercase().replace("_", "")) {
        "CONFIRMED", "WAITING", "STARTED" -> true
        else -> false
    }
}
