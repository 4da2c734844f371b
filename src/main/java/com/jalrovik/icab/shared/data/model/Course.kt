package com.jalrovik.icab.shared.data.model

import com.jalrovik.icab.shared.data.api.sharedJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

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

/** Véhicule intégré au payload (peut être string ID ou objet). */
val Course.vehiculeInfo: VehiculeEmbedded?
    get() {
        // A string ID or any other non-object value gives null, so callers must handle a vehicle
        // that is present but not embedded.
        val obj = vehicule as? JsonObject ?: return null
        // A malformed object also gives null instead of throwing, just like a plain ID.
        return runCatching { sharedJson.decodeFromJsonElement(VehiculeEmbedded.serializer(), obj) }.getOrNull()
    }

/** Lignes fiscales effectives persistées à l'encaissement, sinon la décomposition. */
val Course.lignesFiscales: List<DecompositionLigne>
    get() = encaissement?.lignesEffectives ?: decomposition.orEmpty()

/** Ligne fiscale de code "TVA". */
val Course.tvaLigne: DecompositionLigne?
    get() = lignesFiscales.firstOrNull { it.code == "TVA" }

/**
 * Without a TVA line the amount is 0.0, not null.
 */
val Course.tvaMontant: Double
    get() = tvaLigne?.montant ?: 0.0

/**
 * The rate comes from `valeur`, not `montant`.
 */
val Course.tvaRate: Double
    get() = tvaLigne?.valeur ?: 0.0

/** Taxes collectées auprès du client (lignes de taxe de nature "COLLECTE"). */
val Course.collectes: List<DecompositionLigne>
    get() = lignesFiscales.filter { it.estTaxe == true && it.natureTaxe == "COLLECTE" }

/** Chauffeur intégré au payload, lorsqu'il est fourni sous forme d'objet. */
val Course.chauffeurInfo: ChauffeurEmbedded?
    get() {
        val obj = chauffeur as? JsonObject ?: return null
        return runCatching { sharedJson.decodeFromJsonElement(ChauffeurEmbedded.serializer(), obj) }.getOrNull()
    }
