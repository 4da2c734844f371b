package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

// ── Paiements ───────────────────────────────────────────────────────────────
@Serializable
data class ValidateCouponRequest(val code: String, val telephone: String)
