/*
 * Models the registration reply that kotlinx.serialization decodes from JSON.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * A JSON reply without coursesRattachees decodes with it set to 0.
 */
@Serializable
data class RegisterResponse(
    val clientId: String,
    val code: String,
    val coursesRattachees: Int = 0,
    val token: String
)
