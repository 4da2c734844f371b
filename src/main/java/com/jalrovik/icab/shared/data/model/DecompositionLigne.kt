package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Ligne de la décomposition du prix : [valeur] porte le taux (ex. 19.0 pour la TVA),
 * [montant] le montant de la ligne.
 */
@Serializable
data class DecompositionLigne(
    val code: String,
    val montant: Double = 0.0,
    val valeur: Double? = null,
    val estTaxe: Boolean? = null,
    val natureTaxe: String? = null,
)

/** Encaissement d'une course : lignes fiscales figées au paiement. */
@Serializable
data class CourseEncaissement(
    val lignesEffectives: List<DecompositionLigne>? = null,
)
