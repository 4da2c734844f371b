/*
 * Serializable result of a role login, pairing the staff user with its token.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleLoginResponse(
    val user: StaffUser,
    val token: String,
)
