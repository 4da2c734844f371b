/*
 * Carries a client's identity, contact fields and position as a serializable value.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key _id fills id, and any absent key decodes to null.
 */
@Serializable
data class ClientEmbedded(
    @SerialName("_id") val id: String? = null,
    val code: String? = null,
    val noms: String? = null,
    val telephone: String? = null,
    val email: String? = null,
    val position: ChauffeurPosition? = null,
)
