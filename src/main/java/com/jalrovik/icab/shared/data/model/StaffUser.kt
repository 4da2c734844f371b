/*
 * Describes one staff account serialized as JSON, with its balance nested as StaffSolde.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only the "_id" key; any missing key takes its default, with solde a new
 * StaffSolde().
 */
@Serializable
data class StaffUser(
    @SerialName("_id") val id: String,
    val role: String? = null,
    val noms: String = "",
    val username: String? = null,
    val telephone: String? = null,
    val email: String? = null,
    val code: String? = null,
    val type: String? = null,
    val solde: StaffSolde = StaffSolde()
)
