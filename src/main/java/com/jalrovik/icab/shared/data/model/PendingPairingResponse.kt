/*
 * Serializable wrapper whose pending entry is null when absent from decoded input.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PendingPairingResponse(val pending: PendingPairing? = null)
