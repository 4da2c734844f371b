/*
 * Request body naming the pairing session to reject.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RejectPairingRequest(val sessionId: String)
