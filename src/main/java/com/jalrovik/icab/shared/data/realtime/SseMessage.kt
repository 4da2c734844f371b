package com.jalrovik.icab.shared.data.realtime

import kotlinx.serialization.Serializable

/** Trame du flux temps réel : `{"type":…,"data":{"courseId":…,"queryKeys":[…]}}`. */
@Serializable
data class SseMessage(
    val type: String,
    val data: SseData = SseData(),
)
