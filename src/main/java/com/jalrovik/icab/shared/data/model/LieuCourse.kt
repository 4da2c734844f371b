package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Lieux de prise en charge et d'arrivée, avec les coordonnées dont le backend tire trajet et prix. */
@Serializable
data class LieuCourse(
    val depart: String,
    val departLat: Double,
    val departLng: Double,
    val arrivee: String,
    val arriveeLat: Double,
    val arriveeLng: Double,
)
