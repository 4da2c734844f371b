package com.jalrovik.icab.shared

import com.jalrovik.icab.shared.data.storage.SecureStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import stub.StubServer

/**
 * Backend de remplacement (stubs/) démarré une fois par exécution, sur un port libre ;
 * ApiConfig pointe dessus. Sans appli Swing, le Main des view-models est Dispatchers.Default.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object TestBackend {
    private val port: Int by lazy {
        Dispatchers.setMain(Dispatchers.Default)
        val server = StubServer.start(0)
        runBlocking { server.engine.resolvedConnectors().first().port }
            .also { System.setProperty("api.baseUrl", "http://127.0.0.1:$it") }
    }

    fun start() {
        port
    }

    /** Stockage vide : chaque test part sans session. */
    fun freshStorage(): SecureStorage = SecureStorage().also { it.clear() }
}

/** Attend la première valeur de [flow] qui vérifie [predicate], 10 s au plus. */
fun <T> awaitValue(flow: Flow<T>, timeoutMs: Long = 10_000, predicate: (T) -> Boolean): T =
    runBlocking { withTimeout(timeoutMs) { flow.first(predicate) } }
