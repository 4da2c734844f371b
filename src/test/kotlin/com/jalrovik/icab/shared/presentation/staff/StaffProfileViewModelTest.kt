/*
 * Tests staff account actions for chauffeur2 through StaffAuthApi and StaffProfileViewModel. It
 * covers reading the profile, changing the password with its validations, logout revoking the
 * token, and resetting the password with an SMS code. Each test ends with the original password
 * back in place, so later logins keep working.
 */
package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.data.storage.StaffSessionState
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stub.Store

class StaffProfileViewModelTest {
    private val session = StaffSessionManager(TestBackend.freshStorage().also { TestBackend.start() })
    private val api = StaffAuthApi(ApiClient())

    /**
     * Logs in through the API and copies the returned token and user into the session.
     */
    private suspend fun signIn() =
        assertNotNull(api.login("chauffeur2", "chauffeur123").getOrNull()).also { session.login(it.token, it.user) }

    @Test
    fun `compte staff, profil, changement de mot de passe vérifié, déconnexion`() = runBlocking<Unit> {
        val login = signIn()
        assertEquals("chauffeur2", api.me().getOrNull()?.username)
        val vm = StaffProfileViewModel(StaffAuthRepository(api, session), session)
        // change fills the three fields, submits, and waits until loading ends. The confirmation
        // defaults to the new password.
        fun change(current: String, new: String, confirm: String = new): StaffProfileUiState {
            vm.onCurrentPasswordChange(current)
            vm.onNewPasswordChange(new)
            vm.onConfirmPasswordChange(confirm)
            vm.changePassword()
            return awaitValue(vm.state) { !it.isLoading }
        }
        // The refusals checked in turn are an empty field, a new password under 6 characters (3
        // here), a mismatched confirmation, and a wrong current password, which gives
        // IdentifiantsInvalides.
        assertEquals("Tous les champs sont obligatoires.", change("", "nouveau789").error?.userMessage)
        assertEquals("Le nouveau mot de passe doit faire au moins 6 caractères.", change("chauffeur123", "abc").error?.userMessage)
        assertEquals("Les mots de passe ne correspondent pas.", change("chauffeur123", "nouveau789", "autre789").error?.userMessage)
        assertIs<AppError.IdentifiantsInvalides>(change("faux-mdp", "nouveau789").error)
        assertTrue(change("chauffeur123", "nouveau789").passwordChanged)
        assertNotNull(api.login("chauffeur2", "nouveau789").getOrNull())
        // Changing back restores the original password for the other test.
        assertTrue(change("nouveau789", "chauffeur123").passwordChanged)

        vm.logout()
        awaitValue(session.state) { it is StaffSessionState.Unauthenticated }
        // Storing the revoked token again makes me() fail with InvalidSession, and the session
        // returns to Unauthenticated.
        session.login(login.token, login.user) // ancien jeton, révoqué par le serveur
        assertIs<AppError.InvalidSession>(api.me().errorOrNull())
        assertIs<StaffSessionState.Unauthenticated>(session.state.value)
    }

    @Test
    fun `mot de passe staff oublié, code SMS puis nouveau mot de passe`() = runBlocking<Unit> {
        signIn()
        assertTrue(api.changePassword("chauffeur123", "oublie789").isSuccess)
        session.logout()
        assertEquals(true, api.requestPasswordReset("+22791000002").getOrNull()?.sent)
        val code = Store.lastSms.getValue("+22791000002")
        // Picks a six-digit code that is sure to differ from the real one. If the SMS code is
        // 000000, the wrong one is 000001.
        val wrong = if (code == "000000") "000001" else "000000"
        assertIs<AppError.OtpInvalid>(api.resetPassword("+22791000002", wrong, "chauffeur123").errorOrNull())
        assertTrue(api.resetPassword("+22791000002", code, "chauffeur123").isSuccess)
        // The reset replaced the password set at the start of this test, so that password no
        // longer logs in.
        assertIs<AppError.IdentifiantsInvalides>(api.login("chauffeur2", "oublie789").errorOrNull())
        assertNotNull(api.login("chauffeur2", "chauffeur123").getOrNull())
    }
}
