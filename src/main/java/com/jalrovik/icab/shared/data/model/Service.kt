/*
 * Holds one service record decoded from JSON with kotlinx.serialization; frequence and montant are
 * required, and the other fields may be omitted.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys "_id" and "nom" map to id and title.
 */
@Serializable
data class Service(
    @SerialName("_id")
    val id: String,

    @SerialName("nom")
    val title: String,

    val description: String? = null,

    // Périodicité / tarification
    val frequence: String,
    val montant: Double,

    // Catégorisation (voir ServiceCategorie):
    //  - "COURSE"
    //  - "LOCATION"
    val categorie: String? = null,

    val type: String? = null,

    val sousType: String? = null,

    val statut: String? = null

)
