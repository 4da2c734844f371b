package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

// ── Mon Profil ──────────────────────────────────────────────────────────────
@Serializable
data class UpdateProfileRequest(
    val noms:  String? = null,
    val email: String? = null,
    val genre: String? = null,
)
