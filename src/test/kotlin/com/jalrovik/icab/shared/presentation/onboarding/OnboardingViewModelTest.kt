/*
 * Drives client sign-up through OnboardingViewModel: phone number, SMS code, account type,
 * identity, ID document, email and password. Registration then opens a session in the shared
 * SessionManager. All view models in a test use one storage, so a new view model reads back the
 * registration draft saved by an earlier one. SMS codes come from the stub store, and the
 * stub.otpRequired property turns the code step off. The flow's order matters: registration is
 * refused until the OTP has been verified.
 */
package com.jalrovik.icab.shared.presentation.onboarding

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.CNI
import com.jalrovik.icab.shared.core.PIECE_EN_ATTENTE
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.storage.SecureStorageKeys
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stub.Store

class OnboardingViewModelTest {
    private val storage = TestBackend.freshStorage().also { TestBackend.start() }
    private val session = SessionManager(storage)
    private val api = ApiClient()

    private fun newVm() =
        OnboardingViewModel(AuthRepository(AuthApi(api), session), ClientRepository(ClientApi(api), session), session)

    /**
     * settle waits until the view model stops loading and returns that state.
     */
    private fun OnboardingViewModel.settle() = awaitValue(state) { !it.isLoading }

    @Test
    fun `numéro, code SMS, identité et pièce créent le compte et ouvrent la session`() {
        val vm = newVm()
        vm.submitTelephone("+227 99 00 03 01")
        assertTrue(vm.settle().otpSent)
        vm.submitOtp(Store.lastSms.getValue("+22799000301"))
        assertTrue(vm.settle().otpVerified)
        vm.setTypeCompte(OnboardingValues.TYPE_PARTICULIER)
        vm.setNoms(" Zeinab Ali ")
        vm.setGenre(OnboardingValues.GENRE_FEMME)
        val recto = FileBytes(byteArrayOf(1, 2, 3), "recto.jpg", "image/jpeg")
        vm.setPiece(CNI, "NE-301", recto, FileBytes(byteArrayOf(4), "verso.png", "image/png"))
        vm.setEmail(" Zeinab@Example.com ")
        vm.setPassword("motdepasse1")
        vm.submitRegister()
        val state = vm.settle()
        assertNull(state.error)
        assertTrue(state.registered)
        val user = assertIs<SessionState.Authenticated>(session.state.value).user
        // The name and email are trimmed and the email is lowercased. The number typed with spaces
        // is kept in compact international form.
        assertEquals(listOf("+22799000301", "Zeinab Ali", "zeinab@example.com"), listOf(user.telephone, user.noms, user.email))
        assertEquals(PIECE_EN_ATTENTE, user.statutPiece)
        assertTrue(user.pieceIdentite!!.photoVerso!!.url.endsWith("-verso.png"))
        // A successful registration clears the saved draft.
        assertNull(session.loadRegistrationDraft())
        session.logout()
    }

    @Test
    fun `sans SMS requis le numéro est confirmé, le brouillon dure un jour et s'abandonne`() {
        val vm = newVm()
        // hoursAgo(h) gives a timestamp h hours back, in milliseconds. For example, 23 gives now
        // minus 82,800,000.
        val hoursAgo = { h: Long -> (System.currentTimeMillis() - h * 3_600_000).toString() }
        // The property is cleared in finally so that later tests keep the SMS step.
        System.setProperty("stub.otpRequired", "false")
        try {
            vm.submitTelephone("99000302")
            val state = vm.settle()
            assertTrue(state.otpSkipped && state.otpVerified, "$state")
            // A second view model reloads the same draft from storage, with the local number now
            // carrying its country prefix.
            assertEquals(state.draft, newVm().state.value.draft.also { assertEquals("+22799000302", it.telephone) })

            storage.putString(SecureStorageKeys.REGISTRATION_DRAFT_AT, hoursAgo(23))
            assertEquals("+22799000302", newVm().state.value.draft.telephone)
            // 25 hours is past the one-day life of the draft, so a new view model starts with no
            // telephone.
            storage.putString(SecureStorageKeys.REGISTRATION_DRAFT_AT, hoursAgo(25))
            assertNull(newVm().state.value.draft.telephone)

            vm.submitTelephone("99000302")
            assertTrue(vm.settle().otpVerified)
            // Discarding resets the stored draft to its defaults for every later view model.
            newVm().discardRegistration()
            assertEquals(RegistrationDraft(), newVm().state.value.draft)
        } finally {
            System.clearProperty("stub.otpRequired")
        }
    }

    @Test
    fun `numéro invalide, code mal formé, compte existant et champ manquant sont refusés`() {
        val vm = newVm()
        vm.submitTelephone("12345")
        // The malformed number is rejected at once, so the error is read from state.value without
        // waiting.
        assertIs<AppError.InvalidEntries>(vm.state.value.error)
        vm.submitTelephone("+22790000002")
        assertNull(vm.settle().error)
        vm.submitOtp("123")
        assertEquals("Code OTP à 6 chiffres requis.", vm.state.value.error?.userMessage)
        vm.submitOtp(Store.lastSms.getValue("+22790000002"))
        val state = vm.settle()
        // This number already has an account. Verification fails with CompteExistant and
        // otpVerified stays false, so the register call below fails its missing-OTP check.
        assertIs<AppError.CompteExistant>(state.error)
        assertFalse(state.otpVerified)
        vm.submitRegister()
        assertEquals("Champ obligatoire manquant : OTP vérifié", vm.state.value.error?.userMessage)
    }
}
