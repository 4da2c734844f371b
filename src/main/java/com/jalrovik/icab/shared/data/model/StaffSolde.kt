package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Solde d'un compte staff ou d'un véhicule. */
@Serializable
data class StaffSolde(
    val montant: Double = 0.0,
)
