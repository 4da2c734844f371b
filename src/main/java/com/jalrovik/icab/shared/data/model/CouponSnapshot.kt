/*
 * Serializable record of a coupon code with two optional nullable values.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, input may omit the fields that default to null.
 */
@Serializable
data class CouponSnapshot(
    val code: String,
    val montantReduction: Double? = null,
    val type: String? = null,
)
