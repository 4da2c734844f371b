/*
 * Checks that a submitted ID document reaches the logged-in client's session through the realtime
 * stream. The client logs in and ClientRealtime subscribes. A PieceViewModel on a separate
 * SessionManager over the same storage then submits the document. The test waits for `session` to
 * show the pending status and for the profile to agree.
 */
package com.jalrovik.icab.shared.presentation.piece

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitTrue
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.CNI
import com.jalrovik.icab.shared.core.PIECE_EN_ATTENTE
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stub.Store

class PieceViewModelTest {
    @Test
    fun `la pièce envoyée passe en attente et le flux rafraîchit le profil de la session`() = runBlocking<Unit> {
        val storage = TestBackend.freshStorage().also { TestBackend.start() }
        val session = SessionManager(storage)
        val api = ApiClient()
        val clients = ClientRepository(ClientApi(api), session)
        assertNotNull(AuthRepository(AuthApi(api), session).login("+22790000005", "secret123").getOrNull())
        try {
            ClientRealtime(SseClient(api.httpClient), session, clients).start()
            // Waits until the stub records an open stream for this client. This keeps the update
            // from being sent before the subscription exists.
            awaitTrue { (Store.streams["cl-0005"]?.get() ?: 0) > 0 }
            // L'envoi passe par une autre instance de session : `session` ne change que par le flux.
            val vm = PieceViewModel(ClientRepository(ClientApi(api), SessionManager(storage)))
            vm.submit(CNI, "NE-505", FileBytes(byteArrayOf(1, 2), "recto.jpg", "image/jpeg"), null)
            val state = awaitValue(vm.state) { !it.isLoading }
            assertNull(state.error)
            assertTrue(state.submitted)
            // Only the stream updates this session, so reaching PIECE_EN_ATTENTE here shows the
            // event was received and applied.
            awaitValue(session.state) { (it as? SessionState.Authenticated)?.user?.statutPiece == PIECE_EN_ATTENTE }
            assertEquals(PIECE_EN_ATTENTE, clients.getProfile().getOrNull()?.pieceIdentite?.statutValidation)
        } finally {
            // Logout runs in finally so that a failed assertion does not leave the session open.
            session.logout()
        }
    }
}
