/*
 * Carries one piece upload: type, numero, a recto photo and an optional verso photo.
 */
package com.jalrovik.icab.shared.data.model

/**
 * photoVerso defaults to null, so callers may leave it out.
 */
data class UploadPiecePayload(
    val type:      String,
    val numero:    String,
    val photoRecto: FileBytes,
    val photoVerso: FileBytes? = null,
)
