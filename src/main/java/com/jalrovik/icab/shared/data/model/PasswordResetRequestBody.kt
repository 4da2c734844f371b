/*
 * Serializable body with one telephone field, encoded by kotlinx.serialization under that property
 * name.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequestBody(
    val telephone: String,
)
