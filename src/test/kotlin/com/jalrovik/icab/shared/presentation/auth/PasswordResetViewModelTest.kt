/*
 * Drives PasswordResetViewModel through its two steps: requestOtp with a phone number moves to
 * OtpAndPassword, then confirmReset sends the code and the new password. The first test reads the
 * code the stub sent, checks that a wrong code is refused and the right one is accepted, then logs
 * in directly to show the new password works and the old one fails. The second checks that an
 * unknown number gives NotFound and stays on Phone, and that the code, length and confirmation
 * checks give their messages.
 */
package com.jalrovik.icab.shared.presentation.auth

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.awaitValue
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stub.Store

class PasswordResetViewModelTest {
    private val api = AuthApi(ApiClient()).also { TestBackend.start() }
    private val vm = PasswordResetViewModel(AuthRepository(api, SessionManager(TestBackend.freshStorage())))

    /**
     * Waits until no request is in flight and returns that state.
     */
    private fun settle() = awaitValue(vm.state) { !it.isLoading }

    /**
     * Fills all three fields before submitting; the confirmation defaults to the password, so only
     * the mismatch case passes it.
     */
    private fun confirm(otp: String, password: String, confirmation: String = password): PasswordResetUiState {
        vm.onOtpChange(otp)
        vm.onPasswordChange(password)
        vm.onConfirmPasswordChange(confirmation)
        vm.confirmReset()
        return settle()
    }

    @Test
    fun `le code SMS et un nouveau mot de passe remplacent l'ancien`() = runBlocking<Unit> {
        // The spaced local form of +22790000003, under which the SMS is stored below.
        vm.onTelephoneChange("90 00 00 03")
        vm.requestOtp()
        assertEquals(PasswordResetStep.OtpAndPassword, settle().step)
        val code = Store.lastSms.getValue("+22790000003")
        // The wrong code is built to differ from the real one: 000000 unless that is the real
        // code, in which case 000001.
        assertIs<AppError.OtpInvalid>(confirm(if (code == "000000") "000001" else "000000", "nouveau303").error)
        assertTrue(confirm(code, "nouveau303").resetDone)
        // Checked directly through AuthApi, bypassing the view model and its session.
        assertNotNull(api.login("+22790000003", "nouveau303").getOrNull())
        assertIs<AppError.IdentifiantsInvalides>(api.login("+22790000003", "secret123").errorOrNull())
    }

    @Test
    fun `numéro sans compte, code incomplet, mot de passe court ou non confirmé sont refusés`() {
        vm.onTelephoneChange("+22799000401")
        vm.requestOtp()
        assertIs<AppError.NotFound>(settle().error)
        assertEquals(PasswordResetStep.Phone, vm.state.value.step)
        // The view model is still on Phone; "12-34" is not six digits, so the code check fails
        // first.
        assertEquals("Code OTP à 6 chiffres requis.", confirm("12-34", "abcdef").error?.userMessage)
        // 123456 passes the code check, so the 3-character password is what gets refused.
        assertEquals("Le mot de passe doit faire au moins 6 caractères.", confirm("123456", "abc").error?.userMessage)
        // The passwords differ only in their last character, and that alone must trigger the
        // mismatch message.
        assertEquals("Les mots de passe ne correspondent pas.", confirm("123456", "abcdef", "abcdeg").error?.userMessage)
    }
}
