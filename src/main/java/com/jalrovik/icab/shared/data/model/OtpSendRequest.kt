/*
 * Serializable request body carrying the phone number an OTP should be sent to.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OtpSendRequest(val phone: String)
