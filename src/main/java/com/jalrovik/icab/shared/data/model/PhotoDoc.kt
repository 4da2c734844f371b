package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Photo ou document.
 *
 * @property url URL du fichier
 * @property numero numéro du document
 * @property extension extension du fichier
 * @property title titre descriptif
 * @property statut statut du document
 */
@Serializable
data class PhotoDoc(
    val url: String,
    val numero: String? = null,
    val extension: String? = null,
    val title: String? = null,
    val statut: String? = null
)
