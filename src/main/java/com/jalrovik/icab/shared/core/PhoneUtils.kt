package com.jalrovik.icab.shared.core

/**
 * Formats canoniques téléphone iCab : `+227` + 8 chiffres.
 * Accepte en entrée toute forme raisonnable ; rejette les numéros invalides.
 */
object PhoneUtils {
    private const val PREFIX = PHONE_DIAL_PREFIX
    private const val LOCAL_LENGTH = PHONE_LOCAL_LENGTH

    /**
     * Normalise une saisie brute en forme compacte `+227XXXXXXXX`, ou null si invalide.
     */
    fun toCompact(raw: String): String? {
        // Spaces, dashes and dots are dropped. A '+' in the middle survives and later fails the
        // digit check.
        var cleaned = raw.filter { it.isDigit() || it == '+' }
        // The 00227 form becomes +227, e.g. 0022790123456 -> +22790123456.
        if (cleaned.startsWith("00227")) {
            cleaned = "+" + cleaned.removePrefix("00")
        }
        if (cleaned.startsWith("227") && !cleaned.startsWith(PREFIX)) {
            cleaned = "+$cleaned"
        }
        // A bare 8-digit local number gets the prefix, e.g. 90123456 -> +22790123456.
        if (!cleaned.startsWith(PREFIX) && cleaned.length == LOCAL_LENGTH) {
            cleaned = "$PREFIX$cleaned"
        }
        if (!cleaned.startsWith(PREFIX)) return null
        val local = cleaned.removePrefix(PREFIX)
        if (local.length != LOCAL_LENGTH || !local.all { it.isDigit() }) return null
        return cleaned
    }

    /** Affichage lisible `+227 XX XX XX XX`. */
    fun toDisplay(compact: String): String {
        // Input that is not a valid number is returned unchanged.
        val c = toCompact(compact) ?: return compact
        val local = c.removePrefix(PREFIX)
        return buildString {
            append(PREFIX).append(' ')
            // Pairs start at 0, 2, 4 and 6, e.g. +22790123456 -> +227 90 12 34 56.
            for (i in 0 until LOCAL_LENGTH step 2) {
                if (i > 0) append(' ')
                append(local.substring(i, i + 2))
            }
        }
    }

    fun isValidNigerian(raw: String): Boolean = toCompact(raw) != null
}
