/*
 * Pairs a new device for partenaire1, approved from a device already logged in by password. The
 * initiator view model requests pairing for an identifiant and waits for the outcome. The listener
 * view model, on the logged-in session, sees the pending request and either approves it by number,
 * approves it as a push, or rejects it. The initiator's HTTP client can drop one token exchange,
 * which shows that a failed exchange is retried. The stub.pairingMethod property selects push mode
 * and is restored afterwards.
 */
package com.jalrovik.icab.shared.presentation.staff

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.data.model.PendingPairing
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.storage.SecureStorage
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.staff.StaffPairingInitiatorViewModel.Status
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.encodedPath
import java.io.IOException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Deux appareils de partenaire1 : le nouveau (initiateur) et celui connecté par mot de passe. */
class StaffPairingTest {
    // Stockages créés avant toute connexion : freshStorage() vide le fichier commun.
    private val newSession = StaffSessionManager(TestBackend.freshStorage()).also { TestBackend.start() }
    // Coupure réseau simulée sur le prochain échange de jetons du nouvel appareil.
    private var dropExchange = false
    /**
     * An HttpSend interceptor on the initiator's client only. While dropExchange is set, the next
     * request whose path ends in /exchange throws an IOException instead of being sent.
     */
    private val initiatorClient = ApiClient().also { c ->
        c.httpClient.plugin(HttpSend).intercept { req ->
            if (dropExchange && req.url.encodedPath.endsWith("/exchange")) {
                // The flag is cleared before throwing, so only one exchange fails and the retry
                // goes through.
                dropExchange = false
                throw IOException("coupure")
            }
            execute(req)
        }
    }
    private val initiator = StaffPairingInitiatorViewModel(StaffAuthRepository(StaffAuthApi(initiatorClient), newSession))
    /**
     * This session is also created before any login, as the note above requires.
     */
    private val session = StaffSessionManager(TestBackend.freshStorage())
    private val listener = StaffPairingListenerViewModel(StaffAuthRepository(StaffAuthApi(ApiClient()), session), session)

    /**
     * Cancelling both scopes after each test stops any work the pairing left running.
     */
    @AfterTest
    fun stop() {
        initiator.viewModelScope.cancel()
        listener.viewModelScope.cancel()
    }

    private fun signIn(): RoleLoginResponse {
        val res = runBlocking { StaffAuthApi(ApiClient()).login("partenaire1", "partenaire123") }
        // The login must succeed; its token and user then log the listener's session in.
        val data = assertIs<ApiResult.Success<RoleLoginResponse>>(res).data
        session.login(data.token, data.user)
        return data
    }

    /** Le nouvel appareil demande l'appairage ; rend la demande vue par l'appareil connecté. */
    private fun request(previous: String? = null): PendingPairing {
        initiator.onIdentifiantChange("partenaire1")
        initiator.start()
        // Waits up to 20 s for the start to finish. Any status other than PENDING fails, with the
        // view model's error as the message.
        val started = awaitValue(initiator.state, 20_000) { !it.starting }
        assertEquals(Status.PENDING, started.status, started.error)
        // previous makes a second request wait for a new session id, rather than return the
        // earlier pending request.
        return awaitValue(listener.pending, 20_000) { it != null && it.sessionId != previous }!!
    }

    private fun awaitEnd() = awaitValue(initiator.state, 20_000) { it.status != Status.PENDING || it.error != null }

    @Test
    fun `connexion par mot de passe gardée, puis nouvel appareil appairé par numéro`() {
        val login = signIn()
        assertEquals("PARTENAIRE", login.user.role)
        // A new manager over a new SecureStorage reads the same token back, which shows the
        // password login was persisted.
        val restored = assertIs<StaffSessionState.Authenticated>(StaffSessionManager(SecureStorage()).state.value)
        assertEquals(login.token, restored.token)
        assertEquals("partenaire1", restored.user.username)

        val req = request()
        val number = assertNotNull(initiator.state.value.number)
        // The number shown on the new device must be among the choices offered to the approving
        // device.
        assertTrue(number in assertNotNull(req.choices))
        dropExchange = true
        listener.approveNumber(req.sessionId, number)
        // L'échange coupé est retenté au tick suivant.
        val end = awaitValue(initiator.state, 20_000) { it.status != Status.PENDING }
        assertEquals(Status.APPROVED, end.status, end.error)
        assertTrue(end.authenticated)
        val paired = assertIs<StaffSessionState.Authenticated>(newSession.state.value)
        assertEquals("pa-0001", paired.user.id)
        // The paired device gets its own token, distinct from the password login's token.
        assertTrue(paired.token != login.token)
    }

    @Test
    fun `approbation sans réponse en mode push, puis refus`() {
        // setProperty returns the previous value, which the finally block puts back or clears.
        val old = System.setProperty("stub.pairingMethod", "PUSH_APPROVE")
        try {
            signIn()
            val push = request()
            assertEquals(PairingMethod.PUSH_APPROVE, push.method)
            assertNull(push.choices)
            listener.approvePush(push.sessionId)
            assertEquals(Status.APPROVED, awaitEnd().status)

            // reset clears the first outcome so that the initiator can start a second request.
            initiator.reset()
            val next = request(previous = push.sessionId)
            listener.reject(next.sessionId)
            val end = awaitEnd()
            assertEquals(Status.REJECTED, end.status)
            assertFalse(end.authenticated)
        } finally {
            if (old == null) System.clearProperty("stub.pairingMethod") else System.setProperty("stub.pairingMethod", old)
        }
    }
}
