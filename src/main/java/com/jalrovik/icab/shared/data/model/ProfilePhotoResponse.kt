/*
 * Serializable model with two required strings and no defaults, so decoding fails if url or numero
 * is missing.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePhotoResponse(
    val url: String,
    val numero: String,
)
