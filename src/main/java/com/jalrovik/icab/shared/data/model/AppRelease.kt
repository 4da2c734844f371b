/*
 * Holds one release's metadata as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, every field except releaseNotes is required; a missing releaseNotes becomes null.
 */
@Serializable
data class AppRelease(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
    val mandatory: Boolean,
    val minSupportedVersionCode: Int,
    val publishedAt: String,
    val releaseNotes: String? = null,
)
