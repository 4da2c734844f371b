/*
 * Serializable request body that pairs a telephone number with an OTP code and a password.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetConfirmBody(
    val telephone: String,
    val otpCode: String,
    val password: String,
)
