package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Compteurs du mois : terminées et annulées. */
@Serializable
data class StatsMois(
    val terminees: Int = 0,
    val annulees: Int = 0,
)
