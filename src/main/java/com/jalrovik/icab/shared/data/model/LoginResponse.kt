/*
 * Login reply pairing a ClientUser with a token string, decoded through kotlinx.serialization.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val user: ClientUser,
    val token: String,
)
