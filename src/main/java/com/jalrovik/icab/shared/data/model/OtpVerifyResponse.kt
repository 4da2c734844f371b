/*
 * Serializable verification result carrying a token; accountExists and skipped decode as false
 * when omitted.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyResponse(
    val verified: Boolean,
    val token: String,
    val accountExists: Boolean = false,
    val skipped: Boolean = false,
)
