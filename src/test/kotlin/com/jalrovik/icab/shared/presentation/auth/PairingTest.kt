/*
 * Simulates two devices of one client. The initiator view model, on newSession, asks to be paired.
 * The listener view model, on a signed-in session, sees the pending request and approves or
 * rejects it. In number-match mode the initiator shows a number and the listener gets three
 * distinct choices; a wrong choice errors and leaves the request pending, while the right one
 * signs the new device in with its own token. In QR mode, chosen through the stub.pairingMethod
 * system property, approval uses the session id, and a second request is then rejected.
 */
package com.jalrovik.icab.shared.presentation.auth

import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.data.model.PendingPairing
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.presentation.auth.PairingInitiatorViewModel.Status
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Deux appareils du client +22790000004 : le nouveau (initiateur) et celui déjà connecté. */
class PairingTest {
    // Stockages créés avant toute connexion : freshStorage() vide le fichier commun.
    private val newSession = SessionManager(TestBackend.freshStorage()).also { TestBackend.start() }
    private val initiator = PairingInitiatorViewModel(AuthRepository(AuthApi(ApiClient()), newSession))
    private val session = SessionManager(TestBackend.freshStorage())
    private val auth = AuthRepository(AuthApi(ApiClient()), session)
    private val listener = PairingListenerViewModel(auth, session)

    @AfterTest
    fun stop() {
        // Cancelling both viewModelScopes stops the coroutines the view models launched, so they
        // do not keep running after the test.
        initiator.viewModelScope.cancel()
        listener.viewModelScope.cancel()
    }

    /**
     * runBlocking lets the non-suspending tests call the suspend login.
     */
    private fun signIn() = assertIs<ApiResult.Success<*>>(runBlocking { auth.login("+22790000004", "secret123") })

    /** Le nouvel appareil demande l'appairage ; rend la demande vue par l'appareil connecté. */
    private fun request(previous: String? = null): PendingPairing {
        initiator.onTelephoneChange("+22790000004")
        initiator.start()
        val started = awaitValue(initiator.state, 20_000) { !it.starting }
        assertEquals(Status.PENDING, started.status, started.error)
        // The predicate already excludes null, so the !! only narrows the type.
        return awaitValue(listener.pending, 20_000) { it != null && it.sessionId != previous }!!
    }

    /**
     * Returns once the request is resolved either way or the initiator reports an error.
     */
    private fun awaitEnd() = awaitValue(initiator.state, 20_000) { it.status != Status.PENDING || it.error != null }

    @Test
    fun `le bon numéro choisi sur l'appareil connecté connecte le nouvel appareil`() {
        // A blank number is refused locally: an error is set, the status stays IDLE and no request
        // is sent.
        initiator.onTelephoneChange("  ")
        initiator.start()
        assertEquals("Numéro de téléphone requis.", initiator.state.value.error)
        assertEquals(Status.IDLE, initiator.state.value.status)

        signIn()
        val req = request()
        val number = assertNotNull(initiator.state.value.number)
        assertEquals(PairingMethod.NUMBER_MATCH, initiator.state.value.method)
        val choices = assertNotNull(req.choices)
        // The displayed number must be one of exactly three distinct choices.
        assertEquals(3, choices.toSet().size)
        assertTrue(number in choices)

        listener.approveNumber(req.sessionId, choices.first { it != number })
        assertNotNull(awaitValue(listener.error, 20_000) { it != null })
        // After a wrong choice the same request is still pending, so the right number can still be
        // chosen.
        assertEquals(req.sessionId, listener.pending.value?.sessionId)

        listener.approveNumber(req.sessionId, number)
        val end = awaitEnd()
        assertEquals(Status.APPROVED, end.status, end.error)
        assertTrue(end.authenticated)
        val signedIn = assertIs<SessionState.Authenticated>(newSession.state.value)
        assertEquals("+22790000004", signedIn.user.telephone)
        // The new device receives its own token, distinct from the approving device's.
        assertNotEquals(session.currentToken(), signedIn.token)
    }

    @Test
    fun `approbation par QR, puis refus d'une nouvelle demande`() {
        // setProperty returns the previous value, which finally restores or clears so other tests
        // keep number matching.
        val old = System.setProperty("stub.pairingMethod", "QR_CODE")
        try {
            signIn()
            val qr = request()
            assertEquals(PairingMethod.QR_CODE, qr.method)
            assertNull(initiator.state.value.number)
            // In this flow the scanned QR content is the session id itself, so both arguments are
            // the same.
            listener.approveQr(qr.sessionId, qr.sessionId)
            assertEquals(Status.APPROVED, awaitEnd().status)
            assertIs<SessionState.Authenticated>(newSession.state.value)

            // reset returns the initiator to a state where start() can run again for the second
            // request.
            initiator.reset()
            val next = request(previous = qr.sessionId)
            listener.reject(next.sessionId)
            val end = awaitEnd()
            assertEquals(Status.REJECTED, end.status)
            assertFalse(end.authenticated)
        } finally {
            if (old == null) System.clearProperty("stub.pairingMethod") else System.setProperty("stub.pairingMethod", old)
        }
    }
}
