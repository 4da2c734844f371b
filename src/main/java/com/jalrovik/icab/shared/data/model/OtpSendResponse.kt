/*
 * Serializable reply to an OTP send; when skipped or otpRequired is missing, they decode as false
 * and true.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OtpSendResponse(
    val sent: Boolean,
    val skipped: Boolean = false,
    val otpRequired: Boolean = true,
)
