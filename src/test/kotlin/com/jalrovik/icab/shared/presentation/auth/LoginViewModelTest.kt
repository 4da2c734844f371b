/*
 * Drives LoginViewModel against the test backend. A freely typed number is compacted before login
 * and opens the session. A bad number or a short password is rejected locally without waiting.
 * Wrong credentials come back from the server as IdentifiantsInvalides and leave the session
 * closed.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class LoginViewModelTest {
    /**
     * Each test gets a SessionManager over fresh storage, and the backend is started before the
     * view model's client is built.
     */
    private val session = SessionManager(TestBackend.freshStorage()).also { TestBackend.start() }
    private val vm = LoginViewModel(AuthRepository(AuthApi(ApiClient()), session))

    @Test
    fun `un numéro saisi librement et le bon mot de passe ouvrent la session`() {
        vm.onTelephoneChange("+227 90 00 00 01")
        vm.onPasswordChange("secret123")
        vm.submit()
        // The wait ends on either outcome, so a failed login is reported by
        // assertNull(state.error) instead of a timeout.
        val state = awaitValue(vm.state) { !it.isLoading && (it.authenticated || it.error != null) }
        assertNull(state.error)
        val saved = assertIs<SessionState.Authenticated>(session.state.value)
        assertEquals("+22790000001", saved.user.telephone)
    }

    @Test
    fun `numéro invalide, mot de passe court et identifiants faux ont chacun leur erreur`() {
        vm.onTelephoneChange("12345")
        vm.onPasswordChange("secret123")
        vm.submit()
        // Read without waiting: the invalid number is refused inside submit() before any request
        // is made.
        assertEquals("Numéro de téléphone invalide.", vm.state.value.error?.userMessage)

        // The 8-digit local number is accepted, so the error now comes from the 3-character
        // password, below the 6 minimum.
        vm.onTelephoneChange("90000001")
        vm.onPasswordChange("abc")
        vm.submit()
        assertIs<AppError.InvalidEntries>(vm.state.value.error)
        assertEquals("Le mot de passe doit faire au moins 6 caractères.", vm.state.value.error?.userMessage)

        // The number stays as set above; only the password changes, so the request reaches the
        // server.
        vm.onPasswordChange("mauvais-mdp")
        vm.submit()
        val state = awaitValue(vm.state) { !it.isLoading && it.error != null }
        assertIs<AppError.IdentifiantsInvalides>(state.error)
        assertIs<SessionState.Unauthenticated>(session.state.value)
    }
}
