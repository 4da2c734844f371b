/*
 * Serializable pair of telephone and password strings, sent as a login request.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val telephone: String,
    val password: String,
)
