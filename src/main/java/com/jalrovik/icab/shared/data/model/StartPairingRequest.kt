/*
 * Serializable request with optional telephone and identifiant; either may be absent and then
 * decodes as null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StartPairingRequest(
    val telephone: String? = null,
    val identifiant: String? = null
)
