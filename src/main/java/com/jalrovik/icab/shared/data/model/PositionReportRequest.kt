package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Position GPS du client ; les lectures optionnelles restent nulles. */
@Serializable
data class PositionReportRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val heading: Double? = null,
    val speed: Double? = null,
)
