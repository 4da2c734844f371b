/*
 * Carries the same two passwords, serialized under the keys ancienPassword and nouveauPassword.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val ancienPassword: String,
    val nouveauPassword: String
)
