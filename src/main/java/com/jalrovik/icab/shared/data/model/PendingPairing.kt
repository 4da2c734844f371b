/*
 * Serializable pairing record; the integer choices list may be omitted and then stays null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingPairing(
    val sessionId: String,
    val method: PairingMethod,
    val choices: List<Int>? = null,
    val expiresAt: String
)
