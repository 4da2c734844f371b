/*
 * Serializable wrapper for a single optional end timestamp, kept as a string.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * If the key is missing when decoding, endDateTime stays null.
 */
@Serializable
data class CompleteCourseBody(
    val endDateTime: String? = null,
)
