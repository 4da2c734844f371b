/*
 * Wraps AuthApi for client login, OTP, registration, password reset and pairing, and passes most
 * calls through unchanged. Only login and exchangePairing touch the session. Their result goes
 * through saveSession via also, which opens the SessionManager session on Success, and then the
 * same result is returned. A Failure leaves any existing session as it was. register, verifyOtp
 * and resetPassword never sign the user in.
 */
package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.storage.SessionManager

/**
 * Authentification client. Une connexion réussie (mot de passe ou appairage) ouvre la
 * session dans [SessionManager].
 */
class AuthRepository(
    private val api: AuthApi,
    private val session: SessionManager,
) {
    /**
     * also runs before the value is returned, so the session already holds the token and user when
     * the caller sees Success.
     */
    suspend fun login(telephone: String, password: String): ApiResult<LoginResponse> =
        api.login(telephone, password).also(::saveSession)

    suspend fun sendOtp(phone: String) = api.sendOtp(phone)

    suspend fun verifyOtp(phone: String, code: String) = api.verifyOtp(phone, code)

    /**
     * A successful registration does not open a session; a login must follow.
     */
    suspend fun register(payload: RegisterPayload) = api.register(payload)

    suspend fun requestPasswordReset(telephone: String) = api.requestPasswordReset(telephone)

    /**
     * Resetting the password does not sign in.
     */
    suspend fun resetPassword(telephone: String, otpCode: String, password: String) =
        api.resetPassword(telephone, otpCode, password)

    suspend fun startPairing(telephone: String) = api.startPairing(telephone)

    suspend fun pollPairing(sessionId: String) = api.pollPairing(sessionId)

    suspend fun exchangePairing(sessionId: String): ApiResult<LoginResponse> =
        api.exchangePairing(sessionId).also(::saveSession)

    suspend fun getPendingPairing() = api.getPendingPairing()

    /**
     * number and qrToken default to null and are forwarded as given.
     */
    suspend fun approvePairing(sessionId: String, number: Int? = null, qrToken: String? = null) =
        api.approvePairing(sessionId, number, qrToken)

    suspend fun rejectPairing(sessionId: String) = api.rejectPairing(sessionId)

    /**
     * Failure results are ignored here; the caller still receives them.
     */
    private fun saveSession(result: ApiResult<LoginResponse>) {
        if (result is ApiResult.Success) session.login(result.data.token, result.data.user)
    }
}
