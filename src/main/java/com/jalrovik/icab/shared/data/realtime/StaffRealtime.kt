/*
 * Keeps a server-sent-event stream open while the staff session is authenticated and republishes
 * its messages on events. Each switch to authenticated starts the reconnect loop, and
 * collectLatest cancels it when the session leaves that state. Failures and normal stream ends
 * reconnect after doubling waits.
 */
package com.jalrovik.icab.shared.data.realtime

import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class StaffRealtime(
    private val sseClient: SseClient,
    private val session: StaffSessionManager,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Without subscribers, emitted messages are dropped; nothing is replayed.
     */
    private val _events = MutableSharedFlow<SseMessage>(extraBufferCapacity = 32)
    val events: SharedFlow<SseMessage> = _events.asSharedFlow()

    private var started = false

    fun start() {
        // Later calls do nothing, so one collector watches the session.
        if (started) return
        started = true
        scope.launch {
            session.state
                .map { it is StaffSessionState.Authenticated }
                .distinctUntilChanged()
                .collectLatest { authenticated ->
                    if (!authenticated) return@collectLatest
                    runStreamLoop()
                }
        }
    }

    private suspend fun runStreamLoop() {
        var backoffMs = INITIAL_BACKOFF_MS
        while (coroutineContext.isActive) {
            try {
                sseClient.connect(STREAM_PATH).collect { message ->
                    backoffMs = INITIAL_BACKOFF_MS
                    _events.emit(message)
                }
            } catch (e: CancellationException) {
                // Rethrown so a session change stops the loop rather than counting as a failure.
                throw e
            } catch (_: Throwable) {
                // Reconnect below after a bounded backoff wait.
            }
            if (!coroutineContext.isActive) return
            delay(backoffMs)
            // Waits run 1, 2, 4, 8, 16 seconds, then 32 capped to 30.
            backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    private companion object {
        const val STREAM_PATH = "/stream"
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
    }
}
