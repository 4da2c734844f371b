package com.jalrovik.icab.shared.core

/**
 * Metadonnees de build exposees aux UI.
 */
data class BuildInfo(
    val platform: String,
    val versionName: String,
    val versionCode: Int,
)
