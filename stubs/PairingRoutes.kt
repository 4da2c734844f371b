/*
 * Stand-in for the real backend: device pairing routes. A new device opens a session for an
 * account (pre-auth), the account's signed-in device approves or rejects it, and the new device
 * polls, then exchanges the approved session for its own token.
 */
package stub

import com.jalrovik.icab.shared.core.ERR_INVALID_ENTRIES
import com.jalrovik.icab.shared.core.ERR_NOT_FOUND
import com.jalrovik.icab.shared.data.model.ApprovePairingRequest
import com.jalrovik.icab.shared.data.model.ExchangePairingRequest
import com.jalrovik.icab.shared.data.model.PairingActionResponse
import com.jalrovik.icab.shared.data.model.PairingMethod
import com.jalrovik.icab.shared.data.model.PendingPairing
import com.jalrovik.icab.shared.data.model.PendingPairingResponse
import com.jalrovik.icab.shared.data.model.PollPairingResponse
import com.jalrovik.icab.shared.data.model.RejectPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingPayload
import com.jalrovik.icab.shared.data.model.StartPairingRequest
import com.jalrovik.icab.shared.data.model.StartPairingResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Durée de vie d'une session d'appairage. */
private const val PAIRING_TTL_SECONDS = 5 * 60L

/** Session d'appairage ; [status] PENDING, APPROVED ou REJECTED (EXPIRED est calculé). */
private class PairingSession(
    val id: String,
    val accountId: String,
    val method: PairingMethod,
    val number: Int?,
    val choices: List<Int>?,
    val expiresAt: Instant,
) {
    var status = "PENDING"
    var exchanged = false

    /** Statut vu de l'extérieur : une session encore en attente après [expiresAt] est EXPIRED. */
    fun current() = if (status == "PENDING" && Instant.now().isAfter(expiresAt)) "EXPIRED" else status
}

private object Pairings {
    val sessions = ConcurrentHashMap<String, PairingSession>()

    /** Méthode réglée par `stub.pairingMethod` / `STUB_PAIRING_METHOD`, lue à chaque start. */
    fun method(): PairingMethod =
        (System.getProperty("stub.pairingMethod") ?: System.getenv("STUB_PAIRING_METHOD"))
            ?.let { runCatching { PairingMethod.valueOf(it.trim()) }.getOrNull() } ?: PairingMethod.NUMBER_MATCH

    /** Ouvre une session pour [account] ; sa session encore ouverte est remplacée (expirée). */
    fun open(account: Account): PairingSession {
        val method = method()
        val number = if (method == PairingMethod.NUMBER_MATCH) (10..99).random() else null
        val choices = number?.let { n -> (listOf(n) + ((10..99) - n).shuffled().take(2)).shuffled() }
        val session = PairingSession(
            UUID.randomUUID().toString(), account.id, method, number, choices,
            Instant.now().plusSeconds(PAIRING_TTL_SECONDS),
        )
        synchronized(this) {
            sessions.values.filter { it.accountId == account.id && it.current() == "PENDING" }
                .forEach { it.status = "EXPIRED" }
            sessions[session.id] = session
        }
        return session
    }
}

/** Corps JSON de type [T], sinon null (corps absent ou illisible). */
private suspend inline fun <reified T : Any> ApplicationCall.body(): T? = runCatching { receive<T>() }.getOrNull()

private suspend fun ApplicationCall.invalid(message: String) = fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, message)

private suspend fun ApplicationCall.notFound() =
    fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Demande d'appairage introuvable.")

fun Route.pairingRoutes() {
    // Pré-auth : {telephone} d'un client ou {identifiant} (username ou numéro) d'un staff.
    post("/auth/pairing/start") {
        val req = call.body<StartPairingRequest>() ?: return@post call.invalid("Identifiant requis.")
        val telephone = req.telephone?.trim()
        val identifiant = req.identifiant?.trim()
        val account = when {
            !telephone.isNullOrEmpty() -> Store.clientByPhone(telephone)
            !identifiant.isNullOrEmpty() -> Store.accounts.values.firstOrNull {
                it.role != ROLE_CLIENT && (it.username == identifiant || it.telephone == identifiant)
            }
            else -> return@post call.invalid("Identifiant requis.")
        } ?: return@post call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Aucun compte pour cet identifiant.")
        val s = Pairings.open(account)
        call.ok(StartPairingResponse(s.id, s.method, StartPairingPayload(s.number), s.expiresAt.toString()))
    }

    // Demande en attente du compte connecté (la plus récente encore ouverte).
    get("/auth/pairing/pending") {
        val account = call.account() ?: return@get
        val s = Pairings.sessions.values.filter { it.accountId == account.id && it.current() == "PENDING" }
            .maxByOrNull { it.expiresAt }
        call.ok(PendingPairingResponse(s?.let { PendingPairing(it.id, it.method, it.choices, it.expiresAt.toString()) }))
    }

    post("/auth/pairing/approve") {
        val account = call.account() ?: return@post
        val req = call.body<ApprovePairingRequest>() ?: return@post call.invalid("Demande incomplète.")
        val s = Pairings.sessions[req.sessionId]?.takeIf { it.accountId == account.id } ?: return@post call.notFound()
        val right = when (s.method) {
            PairingMethod.NUMBER_MATCH -> req.selectedNumber == s.number
            PairingMethod.QR_CODE -> req.qrToken == s.id // le nouvel appareil affiche l'id en QR
            PairingMethod.PUSH_APPROVE -> true
        }
        val done = synchronized(s) { (right && s.current() == "PENDING").also { if (it) s.status = "APPROVED" } }
        if (!done) {
            return@post call.invalid(if (right) "Cette demande n'est plus en attente." else "Mauvaise réponse, réessayez.")
        }
        call.ok(PairingActionResponse(approved = true))
    }

    post("/auth/pairing/reject") {
        val account = call.account() ?: return@post
        val req = call.body<RejectPairingRequest>() ?: return@post call.invalid("Demande incomplète.")
        val s = Pairings.sessions[req.sessionId]?.takeIf { it.accountId == account.id } ?: return@post call.notFound()
        val done = synchronized(s) { (s.current() == "PENDING").also { if (it) s.status = "REJECTED" } }
        if (!done) return@post call.invalid("Cette demande n'est plus en attente.")
        call.ok(PairingActionResponse(rejected = true))
    }

    // Pré-auth : le nouvel appareil suit sa session.
    get("/auth/pairing/poll") {
        val id = call.request.queryParameters["sessionId"] ?: return@get call.invalid("sessionId requis.")
        val s = Pairings.sessions[id] ?: return@get call.notFound()
        call.ok(PollPairingResponse(s.current()))
    }

    // Pré-auth : une seule fois, après APPROVED → un jeton neuf, comme à la connexion.
    post("/auth/pairing/exchange") {
        val req = call.body<ExchangePairingRequest>() ?: return@post call.invalid("sessionId requis.")
        val s = Pairings.sessions[req.sessionId] ?: return@post call.notFound()
        val ok = synchronized(s) { (s.status == "APPROVED" && !s.exchanged).also { if (it) s.exchanged = true } }
        if (!ok) return@post call.invalid("Cette demande n'est pas approuvée ou a déjà servi.")
        val account = Store.accounts[s.accountId] ?: return@post call.notFound()
        call.respondLogin(account)
    }
}
