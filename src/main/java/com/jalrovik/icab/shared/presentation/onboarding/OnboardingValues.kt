package com.jalrovik.icab.shared.presentation.onboarding

/**
 * Fixed values for the account type and gender fields, written as __…__ sentinels.
 */
object OnboardingValues {
    /**
     * Compare fields against these constants rather than retyping the underscored strings.
     */
    const val TYPE_PARTICULIER = "__PARTICULIER__"
    const val TYPE_ENTREPRISE = "__ENTREPRISE__"
    const val GENRE_HOMME = "__HOMME__"
    const val GENRE_FEMME = "__FEMME__"
}
