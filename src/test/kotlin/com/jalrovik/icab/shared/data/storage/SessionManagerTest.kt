/*
 * Exercises SessionManager over on-disk storage against the test backend. The first test checks
 * three things: a fresh SessionManager over the same storage restores a login, the session file
 * copied to another home cannot be read, and logout clears both the live and the persisted state.
 * The second checks that a token revoked on the server is noticed at the next authenticated call,
 * which must end the session.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class SessionManagerTest {
    /**
     * The storage is created first, then the backend is started, before the session and the API
     * client below are built.
     */
    private val storage = TestBackend.freshStorage().also { TestBackend.start() }
    private val session = SessionManager(storage)
    private val api = AuthApi(ApiClient())

    private suspend fun signIn() =
        assertIs<ApiResult.Success<*>>(AuthRepository(api, session).login("+22790000002", "secret123"))

    @Test
    fun `la session survit au redémarrage puis la déconnexion la ferme`() = runBlocking<Unit> {
        signIn()
        // A second SessionManager over the same storage stands in for an app restart.
        val restored = assertIs<SessionState.Authenticated>(SessionManager(storage).state.value)
        assertEquals("+22790000002", restored.user.telephone)
        assertEquals(session.currentToken(), restored.token)
        // Copié dans un autre dossier personnel, même utilisateur : sans le secret de
        // l'installation, le fichier ne se déchiffre pas.
        val home = System.getProperty("user.home")
        val other = Files.createTempDirectory("icab-home").toString()
        // Kotlin's copyTo creates the missing .icab folder under the temporary home.
        File("$home/.icab/session.bin").copyTo(File("$other/.icab/session.bin"))
        try {
            System.setProperty("user.home", other)
            // SecureStorage built while user.home points at the copy is expected to return null,
            // not throw, when it cannot decrypt the file.
            assertNull(SecureStorage().getString(SecureStorageKeys.JWT_TOKEN))
        } finally {
            // Restoring user.home in finally keeps the real home for the rest of the test even if
            // the assertion fails.
            System.setProperty("user.home", home)
        }

        assertEquals(true, api.logout().getOrNull()?.loggedOut)
        session.logout()
        assertIs<SessionState.Unauthenticated>(session.state.value)
        // A fresh manager over the same storage confirms that the logout was persisted, not just
        // applied in memory.
        assertIs<SessionState.Unauthenticated>(SessionManager(storage).state.value)
    }

    @Test
    fun `un jeton révoqué côté serveur déconnecte au prochain appel`() = runBlocking<Unit> {
        signIn()
        api.logout() // jeton révoqué sans passer par la session, qui se croit encore ouverte
        assertIs<SessionState.Authenticated>(session.state.value)
        // ClientRepository shares the session, so an InvalidSession answer is expected to close
        // it, as the last assertion checks.
        val result = ClientRepository(ClientApi(ApiClient()), session).getProfile()
        assertIs<AppError.InvalidSession>(assertIs<ApiResult.Failure>(result).error)
        assertIs<SessionState.Unauthenticated>(session.state.value)
    }
}
