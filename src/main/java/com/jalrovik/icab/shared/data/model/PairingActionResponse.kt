/*
 * Holds a pairing action's approved and rejected flags, each null when absent from input.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingActionResponse(
    val approved: Boolean? = null,
    val rejected: Boolean? = null
)
