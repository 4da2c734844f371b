/*
 * Holds one identity document's type, number, validation status, optional photos, timestamps and
 * rejection reason.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null are optional when decoding, so input lacking them still
 * deserializes.
 */
@Serializable
data class PieceIdentite(
    val type: String,
    val numero: String,
    val statutValidation: String,
    val photoRecto: PhotoDoc? = null,
    val photoVerso: PhotoDoc? = null,
    val uploadedAt: String? = null,
    val decisionAt: String? = null,
    val raisonRejet: String? = null
)
