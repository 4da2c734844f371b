/*
 * Holds one session ID string as a kotlinx-serializable request payload.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangePairingRequest(val sessionId: String)
