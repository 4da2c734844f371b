/*
 * Serializable request body pairing a phone number with the OTP code to verify for it.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyRequest(
    val phone: String,
    val code: String,
)
