/*
 * Serializable holder for an optional pairing number; a missing field decodes as null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StartPairingPayload(val number: Int? = null)
