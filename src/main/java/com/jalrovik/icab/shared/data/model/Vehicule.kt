package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without "_id"; other absent keys take defaults, so vehicles are usable for both
 * unless stated otherwise.
 */
@Serializable
data class Vehicule(
    @SerialName("_id")
    val id: String,
    val code: String? = null,
    val plaque: String? = null,
    val type: String? = null,
    val marque: String? = null,
    val modele: String? = null,
    val couleur: String? = null,
    val utilisableCourse: Boolean = true,
    val utilisableLocation: Boolean = true,
    val serviceOverrides: List<ServiceOverride> = emptyList(),
)

/** Libellé lisible : "Marque modèle" (repli sur le code/plaque). */
fun Vehicule.libelle(): String {
    val nom = listOfNotNull(marque, modele).joinToString(" ").trim()
    // Blank brand and model fall back to code, then plaque.
    return if (nom.isBlank()) code ?: plaque ?: "Véhicule" else nom
}

/** Nom de modèle seul (sans la marque) ; repli sur le libellé. */
fun Vehicule.modeleSeul(): String =
    modele?.takeIf { it.isNotBlank() } ?: libelle()

/** Tarif applicable à [service] pour ce véhicule (surcharge sinon tarif nominal). */
fun Vehicule.montantPour(service: Service): Double {
    // Inactive or zero-amount overrides are skipped, falling back to the nominal fee.
    val override = serviceOverrides.firstOrNull { it.service == service.id && it.isCompatible() }
    return override?.montant ?: service.montant
}

/** Vrai si le véhicule est utilisable pour la [categorie] donnée (toute autre catégorie est acceptée). */
fun Vehicule.isActifPourCategorie(categorie: String?): Boolean =
    when (categorie) {
        ServiceCategorie.COURSE -> utilisableCourse
        ServiceCategorie.LOCATION -> utilisableLocation
        else -> true
    }

/** Vrai si le véhicule peut réaliser [service] (catégorie + override actif obligatoire). */
fun Vehicule.isServiceActif(service: Service): Boolean {
    if (!isActifPourCategorie(service.categorie)) return false
    // Only the first override for this service decides; a vehicle with none is never eligible.
    val override = serviceOverrides.firstOrNull { it.service == service.id } ?: return false
    return override.isCompatible()
}

/** Override actif avec un montant strictement positif. */
private fun ServiceOverride.isCompatible(): Boolean =
    actif && montant > 0.0

/** Plage des frais effectifs d'un service parmi les véhicules donnés ; null si aucun ne le propose. */
fun effectiveFeeRange(service: Service, vehicules: List<Vehicule>): Pair<Double, Double>? {
    val compatibles = vehicules.filter { it.isServiceActif(service) }
    if (compatibles.isEmpty()) return null

    val montants = compatibles.map { it.montantPour(service) }
    // Non-empty by the check above, so min() and max() cannot throw; overrides of 1500 and 2000
    // give (1500.0, 2000.0).
    return montants.min() to montants.max()
}
