package com.jalrovik.icab.shared.presentation

/**
 * Enveloppe une valeur qu'on ne doit consommer qu'une seule fois.
 */
data class Consumable<T>(
    val value: T,
    private var consumed: Boolean = false,
) {
    /** Retourne [value] la première fois, puis `null`. */
    fun consume(): T? = if (consumed) null else {
        consumed = true
        value
    }
    /**
     * Returns the value even after consume() and does not mark it consumed.
     */
    fun peek(): T = value
}
