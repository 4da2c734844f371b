package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Modèles pour la validation de coupon
 */

@Serializable
data class ValidateCouponResponse(
    val valid: Boolean,
    val raison: String? = null,
    val montantReduction: Double? = null,
    val type: String? = null
)
