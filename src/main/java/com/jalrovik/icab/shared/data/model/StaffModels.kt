/*
 * Builds a text label for a StaffVehicule.
 */
package com.jalrovik.icab.shared.data.model

/**
 * If marque and modele are both null or blank, the label falls back to code, then plaque, then
 * "Véhicule".
 */
fun StaffVehicule.libelle(): String = listOfNotNull(marque, modele).joinToString(" ").trim()
    .ifBlank { code ?: plaque ?: "Véhicule" }
