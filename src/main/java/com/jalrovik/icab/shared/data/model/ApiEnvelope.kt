package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Enveloppe de toutes les réponses JSON du backend : `{success, data, error}`.
 */
@Serializable
data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiEnvelopeError? = null,
)

/** Erreur serveur : [name] est le code (ex. `__NOT_FOUND__`), [message] le texte utilisateur. */
@Serializable
data class ApiEnvelopeError(
    val name: String? = null,
    val message: String? = null,
)
