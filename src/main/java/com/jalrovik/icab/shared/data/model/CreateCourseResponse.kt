/*
 * Serializable reply model where only code is required and other fields default to null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCourseResponse(
    val courseId: String? = null,
    val id: String? = null,
    val code: String,
    val message: String? = null,
)
