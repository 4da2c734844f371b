/*
 * Serializable model whose fields are both optional: a missing updated decodes as false and a
 * missing courseCode as null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PositionReportResponse(
    val updated: Boolean = false,
    val courseCode: String? = null,
)
