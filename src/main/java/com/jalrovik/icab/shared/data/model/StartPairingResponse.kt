/*
 * Serializable reply describing a started pairing session: id, method, payload and expiry string.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * A payload missing from decoded input falls back to StartPairingPayload().
 */
@Serializable
data class StartPairingResponse(
    val sessionId: String,
    val method: PairingMethod,
    val payload: StartPairingPayload = StartPairingPayload(),
    val expiresAt: String,
)
