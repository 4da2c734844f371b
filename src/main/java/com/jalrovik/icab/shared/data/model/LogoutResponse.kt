/*
 * Logout reply holding one Boolean field, loggedOut, decoded through kotlinx.serialization.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val loggedOut: Boolean,
)
