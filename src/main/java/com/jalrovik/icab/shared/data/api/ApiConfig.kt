package com.jalrovik.icab.shared.data.api

/**
 * Configuration réseau. Chaque réglage se lit à l'appel : propriété système d'abord,
 * puis variable d'environnement, sinon la valeur par défaut.
 */
object ApiConfig {
    /** Base du backend, ex. `http://localhost:4005` (`-Dapi.baseUrl=` ou `API_BASE_URL`). */
    val baseUrl: String
        get() = setting("api.baseUrl", "API_BASE_URL") ?: "http://localhost:4005"

    /** Messages d'erreur techniques détaillés (`-Dapi.development=true` ou `API_DEVELOPMENT`). */
    val isDevelopment: Boolean
        get() = setting("api.development", "API_DEVELOPMENT")?.toBoolean() ?: false

    /** URL absolue d'un chemin de l'API, ex. `/auth/login`. */
    fun apiUrl(path: String): String = baseUrl.trimEnd('/') + path

    private fun setting(property: String, env: String): String? =
        System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }
}
