/*
 * Serializable part setting: an optional type string and a valeur defaulting to 0.0.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PartConfig(
    val type: String? = null,
    val valeur: Double = 0.0
)
