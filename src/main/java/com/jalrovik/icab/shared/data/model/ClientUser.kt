package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full client user profile.
 */
@Serializable
data class ClientUser(
    @SerialName("_id")
    val id: String,
    val noms: String,
    val username: String? = null,
    val telephone: String,
    val email: String? = null,
    val genre: String? = null,
    val type: String? = null,
    val code: String? = null,
    val role: String? = null,
    val statut: String? = null,
    val statutPiece: String? = null,
    val coursesCompletedCount: Int = 0,
    val pointsFidelite: Int = 0,
    val pieceIdentite: PieceIdentite? = null,
    val photo: PhotoDoc? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
