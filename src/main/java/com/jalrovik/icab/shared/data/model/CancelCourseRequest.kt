/*
 * Serializable request whose only field, raison, defaults to null when absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelCourseRequest(
    val raison: String? = null,
)
