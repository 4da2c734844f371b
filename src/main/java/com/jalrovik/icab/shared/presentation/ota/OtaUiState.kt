package com.jalrovik.icab.shared.presentation.ota

import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.data.model.AppRelease

/**
 * État UI du prompt de mise à jour OTA : check en cours, release
 * disponible (éventuellement obligatoire), horodatage du dernier check
 * réussi, refus pour la session et erreur éventuelle.
 */
data class OtaUiState(
    val isChecking: Boolean = false,
    val available: AppRelease? = null,
    val mandatory: Boolean = false,
    val lastCheckAtMs: Long = 0L,
    val dismissedForSession: Boolean = false,
    val error: AppError? = null,
)
