/*
 * Serializable request holding a session id, plus an optional selected number and QR token.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApprovePairingRequest(
    val sessionId: String, 
    val selectedNumber: Int? = null,
    val qrToken: String? = null
)
