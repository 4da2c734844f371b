/*
 * Models a message read or written with kotlinx.serialization.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key _id fills id; absent fields take their defaults, with lu false.
 */
@Serializable
data class Message(
    @SerialName("_id") val id: String,
    val titre: String,
    val contenu: String,
    val type: String? = null,
    val courseCode: String? = null,
    val lu: Boolean = false,
    val createdAt: String? = null
)
