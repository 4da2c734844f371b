package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** État d'une session d'appairage : PENDING, APPROVED, REJECTED ou EXPIRED. */
@Serializable
data class PollPairingResponse(val status: String)
