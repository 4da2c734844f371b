/*
 * Serializable pairing method choices, each encoded by its constant name.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class PairingMethod {
    NUMBER_MATCH,
    QR_CODE,
    PUSH_APPROVE
}
