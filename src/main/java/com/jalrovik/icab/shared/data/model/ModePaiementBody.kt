/*
 * Wraps a single modePaiement string as a serializable object.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModePaiementBody(val modePaiement: String)
