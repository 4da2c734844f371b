package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Response body carrying only a success flag, which defaults to `true` when absent.
 */
@Serializable
data class GenericSuccess(val success: Boolean = true)
