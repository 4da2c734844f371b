/*
 * Serializable username and password pair; both fields are required and cannot be null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RoleLoginRequest(val username: String, val password: String)
