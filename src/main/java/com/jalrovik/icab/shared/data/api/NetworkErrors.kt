/*
 * Turns caught exceptions into user-facing AppError values for network, parsing and unexpected
 * failures. kindOf guesses a NetKind from the exception's class name and message text.
 * networkAppError uses that kind to pick its wording, and unexpectedAppError hands any recognised
 * network cause to networkAppError. Each builder branches on ApiConfig.isDevelopment: development
 * text names the base URL or the exception, while release text stays generic.
 */
package com.jalrovik.icab.shared.data.api

import com.jalrovik.icab.shared.core.AppError

private const val DEV_HINT =
    "Vérifie que le serveur web tourne (npm run dev, port 4005) et que MongoDB est démarré."

/**
 * The checks run in order and the first match wins, so a message such as "connect timed out" gives
 * TIMEOUT, not REFUSED.
 */
private fun kindOf(e: Throwable): NetKind {
    // A null message or a null simpleName becomes an empty string, so every contains check fails
    // on it; lowercasing makes the matching case-insensitive.
    val msg = (e.message ?: "").lowercase()
    val cls = (e::class.simpleName ?: "").lowercase()
    return when {
        cls.contains("timeout") || msg.contains("timeout") || msg.contains("timed out") ->
            NetKind.TIMEOUT
        cls.contains("connectexception") || msg.contains("refused") ||
            msg.contains("getsockopt") || msg.contains("econnrefused") -> NetKind.REFUSED
        cls.contains("unknownhost") || msg.contains("no address associated") ||
            msg.contains("nodename") || msg.contains("failed to resolve") ||
            msg.contains("could not resolve") -> NetKind.HOST
        msg.contains("unreachable") -> NetKind.UNREACHABLE
        else -> NetKind.GENERIC
    }
}

// --- Constructeurs d'AppError RÉSEAU / PARSING / INATTENDUE -------------------
// Tout message technique reste confiné à isDevelopment ; en release, message
// générique en français, sans domaine ni stack.

fun networkAppError(e: Throwable): AppError {
    val kind = kindOf(e)
    val message: String = if (ApiConfig.isDevelopment) {
        val base = ApiConfig.baseUrl
        val head = when (kind) {
            NetKind.REFUSED -> "Serveur injoignable : connexion refusée par $base."
            NetKind.TIMEOUT -> "Délai dépassé en contactant $base."
            NetKind.HOST -> "Hôte introuvable : $base."
            NetKind.UNREACHABLE -> "Réseau inaccessible vers $base."
            NetKind.GENERIC -> "Échec de la requête vers $base."
        }
        "$head $DEV_HINT [${e::class.simpleName}]"
    } else {
        // Only TIMEOUT gets its own release wording; all other kinds share the generic connection
        // message.
        if (kind == NetKind.TIMEOUT)
            "Le serveur met trop de temps à répondre. Réessayez dans un instant."
        else
            "Problème de connexion. Vérifiez votre réseau et réessayez."
    }
    return AppError.Network(message)
}

fun parsingAppError(e: Throwable): AppError {
    val message = if (ApiConfig.isDevelopment) {
        // Falls back to the class name when the exception has no message.
        val detail = e.message ?: e::class.simpleName
        "Réponse serveur illisible (parsing) : $detail"
    } else {
        "Réponse du serveur invalide. Réessayez plus tard."
    }
    return AppError.Parsing(message)
}

fun unexpectedAppError(e: Throwable): AppError {
    // Any exception that kindOf classifies as a network cause is reported as AppError.Network
    // rather than Unknown.
    if (kindOf(e) != NetKind.GENERIC) return networkAppError(e)
    val message = if (ApiConfig.isDevelopment) {
        "Erreur inattendue : ${e::class.simpleName}: ${e.message ?: "sans message"}. $DEV_HINT"
    } else {
        "Une erreur inattendue est survenue. Réessayez, et contactez le support si le problème persiste."
    }
    return AppError.Unknown(code = "EXCEPTION", userMessage = message)
}
