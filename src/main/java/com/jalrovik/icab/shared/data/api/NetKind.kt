package com.jalrovik.icab.shared.data.api

/**
 * Classification technique interne d'une cause réseau. Non exposée dans
 * AppError (qui reste un Network unique) : elle sert à choisir le message
 * d'erreur réseau.
 */
internal enum class NetKind { REFUSED, TIMEOUT, HOST, UNREACHABLE, GENERIC }
