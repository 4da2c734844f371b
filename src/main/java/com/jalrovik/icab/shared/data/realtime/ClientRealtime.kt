/*
 * Keeps a server-sent event stream open while the session is authenticated and passes each message
 * on to subscribers. start launches one collector on the session state. Each switch to
 * authenticated runs runStreamLoop, which reconnects with growing delays, and each switch away
 * cancels it through collectLatest. onEvent emits every received message on events and refreshes
 * the profile on client_updated.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class ClientRealtime(
    private val sseClient: SseClient,
    private val session: SessionManager,
    private val clientRepository: ClientRepository,
) {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * With no replay, late subscribers miss earlier messages. With subscribers, emit suspends once
     * 32 messages are buffered; with none, it returns at once.
     */
    private val _events = MutableSharedFlow<SseMessage>(replay = 0, extraBufferCapacity = 32)
    val events: SharedFlow<SseMessage> = _events.asSharedFlow()

    private var started = false

    fun start() {
        // This guard makes repeated calls launch only one collector.
        if (started) return
        started = true
        scope.launch {
            session.state
                .map { it is SessionState.Authenticated }
                .distinctUntilChanged()
                .collectLatest { authed ->
                    if (!authed) return@collectLatest
                    // This suspends while the stream is wanted, and a later unauthenticated state
                    // cancels it here.
                    runStreamLoop()
                }
        }
    }

    private suspend fun runStreamLoop() {
        var backoff = INITIAL_BACKOFF_MS
        while (currentCoroutineContext().isActive) {
            try {
                sseClient.connect(STREAM_PATH).collect { msg ->
                    backoff = INITIAL_BACKOFF_MS // connected and receiving — reset
                    onEvent(msg)
                }
                // Flow completed normally — fall through to reconnect.
            } catch (c: CancellationException) {
                // Cancellation from collectLatest is rethrown so it stops the loop instead of
                // counting as a connection error.
                throw c
            } catch (_: Throwable) {
                // any other error — reconnect with backoff
            }
            if (!currentCoroutineContext().isActive) return
            // The delay doubles per attempt, 1s, 2s, 4s, 8s, 16s, then stays at 30s, and any
            // received message resets it to 1s.
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    private suspend fun onEvent(msg: SseMessage) {
        _events.emit(msg)
        if (msg.type == "client_updated") {
            // Refresh the client profile; do not fail the stream on errors.
            runCatching { clientRepository.getProfile() }
        }
    }

    private companion object {
        private const val STREAM_PATH = "/stream"
        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
    }
}
