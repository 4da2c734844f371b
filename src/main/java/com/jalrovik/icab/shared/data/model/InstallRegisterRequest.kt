/*
 * Kotlinx-serializable install registration data; telephone is optional and defaults to null when
 * absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InstallRegisterRequest(
    val deviceId: String,
    val platform: String,
    val telephone: String? = null,
    val appVersion: String
)
