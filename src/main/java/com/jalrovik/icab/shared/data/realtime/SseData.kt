/*
 * Serializable payload carrying an optional course id and a list of query keys; fields missing
 * from the JSON fall back to null and an empty list.
 */
package com.jalrovik.icab.shared.data.realtime

import kotlinx.serialization.Serializable

@Serializable
data class SseData(
    val courseId: String? = null,
    val queryKeys: List<String> = emptyList(),
)
