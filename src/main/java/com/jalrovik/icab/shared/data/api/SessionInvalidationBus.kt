package com.jalrovik.icab.shared.data.api

/**
 * Point de signalement unique de l'invalidation de la session.
 *
 * Le gestionnaire enregistré via [setHandler] est appelé à chaque [notifyInvalid] ;
 * sans gestionnaire, la notification est ignorée.
 */
object SessionInvalidationBus {
    private var handler: (() -> Unit)? = null

    fun setHandler(h: () -> Unit) {
        // Only one handler is kept. A later call replaces the earlier one.
        handler = h
    }

    fun notifyInvalid() {
        handler?.invoke()
    }
}
