/*
 * Holds the current and new password as one serializable pair of strings.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
    val currentPassword: String,
    val newPassword: String
)
