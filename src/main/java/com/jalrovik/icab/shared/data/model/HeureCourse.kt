package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Heure de prise en charge. */
@Serializable
data class HeureCourse(
    val heure: Int,
    val minute: Int,
)
