package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Modèle pour la fiche course.
 */

@Serializable
data class Course(
    @SerialName("_id") val id: String,
    val code: String,
    val status: String,

    /** Date course taxi. */
    val date: String? = null,
    val heure: HeureCourse? = null,
    val lieu: LieuCourse? = null,
    val service: Service? = null,
    val client: ClientEmbedded? = null,
    val commentaires: String? = null,

    val montantHT: Double? = null,
    val montantTTC: Double? = null,
    val decomposition: List<DecompositionLigne>? = null,

    val coupon: CouponSnapshot? = null,

    val createdAt: String? = null,
    val updatedAt: String? = null,
    val canceledAt: String? = null,
    /** Motif d'annulation. */
    val messageAnnulation: String? = null,

    val route: CourseRoute? = null,
    val actualRoute: CourseRoute? = null,

    /** Populé ou id brut. */
    val chauffeur: JsonElement? = null,

    /**
     * Tarification des courses annulées.
     */
    val fraisAnnulation: Double? = null,
    val montantFactureAnnulation: Double? = null,
    val montantFinal: Double? = null,

    /** Mode de paiement choisi par le client. */
    val modePaiementClient: String? = null,
    val encaissement: CourseEncaissement? = null,
    val vehicule: JsonElement? = null,
    val pourcentagePartenaire: Int? = null,
)
