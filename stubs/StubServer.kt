/*
 * Stand-in for the real backend (a Node server with MongoDB that can't be had here): a small
 * Ktor server over the in-memory Store. Each answer is computed from the request and the store.
 * Start it alone with the README command; the tests start it in-process.
 */
package stub

import com.jalrovik.icab.shared.core.ERR_INVALID_SESSION
import com.jalrovik.icab.shared.core.ERR_NOT_AUTHORIZED
import com.jalrovik.icab.shared.core.ERR_NO_SESSION
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

object StubServer {
    /** Port d'écoute : propriété `stub.port`, variable `STUB_PORT`, sinon 4005. */
    val defaultPort: Int
        get() = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT"))?.toIntOrNull() ?: 4005

    /** Charge stubs/seed.json puis démarre le serveur ; [port] 0 = un port libre. */
    fun start(port: Int, seed: File = File("stubs/seed.json")): EmbeddedServer<*, *> {
        Store.load(seed)
        return embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json(Store.json) }
            routing {
                coreRoutes()
                authRoutes()
                pairingRoutes()
                clientRoutes()
                staffRoutes()
            }
        }.start(wait = false)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(defaultPort)
        println("[stub] backend de remplacement sur http://127.0.0.1:$defaultPort")
        Thread.currentThread().join()
    }
}

/** Réponse `{"success":true,"data":…}`. */
suspend inline fun <reified T> ApplicationCall.ok(data: T) {
    val body = buildJsonObject {
        put("success", true)
        put("data", Store.json.encodeToJsonElement(data))
    }
    respondText(body.toString(), ContentType.Application.Json)
}

/** Réponse `{"success":false,"error":{"name":…,"message":…}}`. */
suspend fun ApplicationCall.fail(status: HttpStatusCode, name: String, message: String) {
    val body = buildJsonObject {
        put("success", false)
        put("error", buildJsonObject { put("name", name); put("message", message) })
    }
    respondText(body.toString(), ContentType.Application.Json, status)
}

/** Compte du jeton bearer valide, sinon null (sans réponse). */
fun ApplicationCall.optionalAccount(): Account? =
    request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.let { Store.tokens[it] }
        ?.let { Store.accounts[it] }

/**
 * Compte du jeton bearer, d'un des [roles] si donnés. Sinon répond NO_SESSION (pas de jeton),
 * INVALID_SESSION (jeton inconnu ou révoqué) ou NOT_AUTHORIZED (mauvais rôle) et rend null.
 */
suspend fun ApplicationCall.account(vararg roles: String): Account? {
    val header = request.headers[HttpHeaders.Authorization]
    if (header == null || !header.startsWith("Bearer ")) {
        fail(HttpStatusCode.Unauthorized, ERR_NO_SESSION, "Vous devez vous connecter pour continuer.")
        return null
    }
    val account = optionalAccount()
    if (account == null) {
        fail(HttpStatusCode.Unauthorized, ERR_INVALID_SESSION, "Session invalide ou expirée.")
        return null
    }
    if (roles.isNotEmpty() && account.role !in roles) {
        fail(HttpStatusCode.Forbidden, ERR_NOT_AUTHORIZED, "Accès non autorisé pour ce compte.")
        return null
    }
    return account
}
