/*
 * Serializable response with one required Boolean, cancelled, which has no default.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelCourseResponse(
    val cancelled: Boolean,
)
