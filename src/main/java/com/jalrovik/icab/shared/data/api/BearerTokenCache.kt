package com.jalrovik.icab.shared.data.api

import kotlinx.serialization.json.Json

/** Jeton de la session courante, lu par [ApiClient] à chaque requête. */
object BearerTokenCache {
    @Volatile
    var token: String? = null
        private set

    fun update(token: String?) {
        this.token = token
    }
}

/** Json commun : les clés inconnues du serveur sont ignorées. */
val sharedJson: Json = Json { ignoreUnknownKeys = true }
