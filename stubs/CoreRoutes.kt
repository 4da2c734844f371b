/*
 * Stand-in for the real backend: sign-in, profile, vehicles, course booking and listing, and the
 * live event streams.
 */
package stub

import com.jalrovik.icab.shared.core.COURSE_CONFIRMED
import com.jalrovik.icab.shared.core.COURSE_PENDING
import com.jalrovik.icab.shared.core.ERR_COMPTE_REQUIS
import com.jalrovik.icab.shared.core.ERR_IDENTIFIANTS_INVALIDES
import com.jalrovik.icab.shared.core.ERR_INVALID_ENTRIES
import com.jalrovik.icab.shared.core.ERR_INVALID_SESSION
import com.jalrovik.icab.shared.core.ERR_NOT_FOUND
import com.jalrovik.icab.shared.core.ERR_NO_SESSION
import com.jalrovik.icab.shared.core.ERR_OTP_INVALID
import com.jalrovik.icab.shared.core.MAX_COURSES_SANS_COMPTE
import com.jalrovik.icab.shared.data.model.ClientEmbedded
import com.jalrovik.icab.shared.data.model.CourseMeta
import com.jalrovik.icab.shared.data.model.CourseRoute
import com.jalrovik.icab.shared.data.model.CoursesPage
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.CreateCourseResponse
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.DecompositionLigne
import com.jalrovik.icab.shared.data.model.LoginResponse
import com.jalrovik.icab.shared.data.model.LogoutResponse
import com.jalrovik.icab.shared.data.model.PaginationInfo
import com.jalrovik.icab.shared.data.model.PartConfig
import com.jalrovik.icab.shared.data.model.RoleLoginResponse
import com.jalrovik.icab.shared.data.model.StaffCoursesPage
import com.jalrovik.icab.shared.data.model.StaffSolde
import com.jalrovik.icab.shared.data.model.StaffVehicule
import com.jalrovik.icab.shared.data.model.VehiculeEmbedded
import com.jalrovik.icab.shared.data.model.isActifPourCategorie
import com.jalrovik.icab.shared.data.realtime.SseMessage
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.writeStringUtf8
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Intervalle des lignes `:` de maintien du flux. */
private const val HEARTBEAT_MS = 10_000L

fun Route.coreRoutes() {
    post("/auth/login") {
        val body = call.receive<JsonObject>()
        val password = body["password"]?.jsonPrimitive?.content
        val telephone = body["telephone"]?.jsonPrimitive?.content
        val username = body["username"]?.jsonPrimitive?.content
        val account = when {
            telephone != null -> Store.clientByPhone(telephone)
            username != null -> Store.accounts.values.firstOrNull {
                it.role != ROLE_CLIENT && (it.username == username || it.telephone == username)
            }
            else -> null
        }
        if (account == null || password == null || account.password != password) {
            return@post call.fail(HttpStatusCode.Unauthorized, ERR_IDENTIFIANTS_INVALIDES, "Identifiants invalides.")
        }
        call.respondLogin(account)
    }

    post("/auth/logout") {
        val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        call.ok(LogoutResponse(loggedOut = token != null && Store.tokens.remove(token) != null))
    }

    get("/me") {
        val account = call.account() ?: return@get
        if (account.role == ROLE_CLIENT) call.ok(account.toClientUser()) else call.ok(account.toStaffUser())
    }

    get("/vehicules") {
        // Catalogue public sans jeton ; un jeton présent doit être valide.
        val account = if (call.request.headers[HttpHeaders.Authorization] != null) call.account() ?: return@get else null
        val partenaire = account?.takeIf { it.role == ROLE_PARTENAIRE }
        if (partenaire != null) {
            return@get call.ok(Store.seed.vehicules.filter { it.partenaire == partenaire.id }.map { it.toStaff() })
        }
        val categorie = call.request.queryParameters["categorie"]
        call.ok(Store.seed.vehicules.map { it.toVehicule() }.filter { it.isActifPourCategorie(categorie) })
    }

    get("/vehicules/{id}") {
        val account = call.account() ?: return@get
        val vehicule = Store.vehicule(call.parameters["id"])?.takeIf { it.partenaire == account.id }
            ?: return@get call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Véhicule introuvable.")
        call.ok(vehicule.toStaff())
    }

    post("/courses") { call.createCourse() }

    get("/courses") {
        val account = call.account() ?: return@get
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        val status = call.request.queryParameters["status"]
        val mine = Store.courses.filter { it.concerns(account) && (status == null || it.course.status == status) }
            .map { it.course }.sortedByDescending { Instant.parse(it.createdAt) }
        val total = mine.size
        val totalPages = (total + limit - 1) / limit
        val data = mine.drop((page - 1) * limit).take(limit)
        if (account.role == ROLE_CLIENT) {
            call.ok(CoursesPage(data, PaginationInfo(page, limit, total, totalPages)))
        } else {
            call.ok(StaffCoursesPage(data, CourseMeta(total, page, limit, totalPages)))
        }
    }

    get("/courses/{id}") {
        val account = call.account() ?: return@get
        val course = Store.courses.firstOrNull { it.course.id == call.parameters["id"] && it.concerns(account) }
            ?: return@get call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Course introuvable.")
        call.ok(course.course)
    }

    get("/stream") { call.stream(null) }
    get("/courses/{id}/stream") { call.stream(call.parameters["id"]) }
}

/** Réponse de connexion : un nouveau jeton, avec le profil du rôle du compte. */
suspend fun ApplicationCall.respondLogin(account: Account) {
    val token = Store.issueToken(account)
    if (account.role == ROLE_CLIENT) ok(LoginResponse(account.toClientUser(), token))
    else ok(RoleLoginResponse(account.toStaffUser(), token))
}

/** Véhicule vu par son partenaire, avec les totaux de ses courses terminées. */
fun SeedVehicule.toStaff(): StaffVehicule {
    val done = Store.completed { it.vehiculeId == id }
    val gain = round2(done.sumOf { (it.course.montantFinal ?: 0.0) * pourcentagePartenaire / 100.0 })
    return StaffVehicule(
        id = id, code = code, plaque = plaque, type = type, marque = marque, modele = modele, couleur = couleur,
        statut = "__ACTIVE__", solde = StaffSolde(gain), parts = PartConfig("POURCENTAGE", pourcentagePartenaire.toDouble()),
        pourcentagePartenaireEffectif = pourcentagePartenaire, gainPartenaireTotal = gain,
        nombreCoursesTerminees = done.size,
    )
}

/**
 * POST /courses : client connecté, ou invité dont le X-OTP-Token est vérifié. Prix : tarif du
 * véhicule pour le service, sinon celui du service, moins le coupon ; ligne TVA en sus. Le
 * véhicule choisi, ou le premier qui propose le service, rend la course CONFIRMED.
 */
private suspend fun ApplicationCall.createCourse() {
    val client = optionalAccount()?.takeIf { it.role == ROLE_CLIENT }
    val otpToken = request.headers["X-OTP-Token"].orEmpty()
    val guestPhone = if (client == null) Store.otpTokens[otpToken] else null
    if (client == null && guestPhone == null) {
        return when {
            otpToken.isNotBlank() -> fail(HttpStatusCode.Unauthorized, ERR_OTP_INVALID, "Code de vérification invalide.")
            request.headers[HttpHeaders.Authorization] != null ->
                fail(HttpStatusCode.Unauthorized, ERR_INVALID_SESSION, "Session invalide ou expirée.")
            else -> fail(HttpStatusCode.Unauthorized, ERR_NO_SESSION, "Vérifiez votre numéro pour réserver.")
        }
    }
    if (guestPhone != null && Store.courses.count { it.guestPhone == guestPhone && it.clientId == null } >= MAX_COURSES_SANS_COMPTE) {
        return fail(HttpStatusCode.Forbidden, ERR_COMPTE_REQUIS, "Créez un compte pour réserver d'autres courses.")
    }
    val request = runCatching { receive<CreateCourseRequest>() }.getOrNull()
        ?: return fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Demande de course incomplète.")
    val service = Store.seed.services.firstOrNull { it.id == request.serviceId }
        ?: return fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Service introuvable.")
    val vehicule = if (request.vehiculeId != null) {
        Store.vehicule(request.vehiculeId)?.takeIf { it.tarif(service.id) != null }
            ?: return fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Ce véhicule ne propose pas ce service.")
    } else {
        Store.seed.vehicules.firstOrNull { it.chauffeur != null && it.tarif(service.id) != null }
    }
    val coupon = request.couponCode?.let { code ->
        Store.seed.coupons.firstOrNull { it.code.equals(code, ignoreCase = true) }
            ?: return fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Coupon invalide.")
    }
    val base = vehicule?.tarif(service.id) ?: service.montant
    val montantHT = round2((base - (coupon?.montantReduction ?: 0.0)).coerceAtLeast(0.0))
    val rate = Store.seed.tvaRate
    val tva = round2(montantHT * rate / 100.0)
    val lieu = request.lieu
    val meters = haversineMeters(lieu.departLat, lieu.departLng, lieu.arriveeLat, lieu.arriveeLng)
    val now = Instant.now().toString()
    val id = UUID.randomUUID().toString()
    val chauffeurId = vehicule?.chauffeur
    val course = Course(
        id = id, code = Store.nextCourseCode(),
        status = if (chauffeurId != null) COURSE_CONFIRMED else COURSE_PENDING,
        date = request.date, heure = request.heure, lieu = lieu, service = service,
        client = Store.embeddedClient(client) ?: ClientEmbedded(telephone = guestPhone),
        commentaires = request.commentaires,
        montantHT = montantHT, montantTTC = round2(montantHT + tva),
        decomposition = listOf(
            DecompositionLigne("BASE", montantHT),
            DecompositionLigne("TVA", tva, rate, estTaxe = true, natureTaxe = "COLLECTE"),
        ),
        coupon = coupon, createdAt = now, updatedAt = now,
        route = CourseRoute(lineString(lieu.departLat, lieu.departLng, lieu.arriveeLat, lieu.arriveeLng), round2(meters), round2(cityDurationSeconds(meters))),
        chauffeur = Store.embeddedChauffeur(chauffeurId),
        vehicule = vehicule?.let { Store.json.encodeToJsonElement(VehiculeEmbedded.serializer(), it.embedded()) },
        pourcentagePartenaire = vehicule?.pourcentagePartenaire,
    )
    val stub = StubCourse(course, client?.id, guestPhone, chauffeurId, vehicule?.id, vehicule?.partenaire)
    Store.courses.add(stub)
    Store.courseChanged(
        stub, "course_created", "Course ${course.code} enregistrée",
        if (chauffeurId != null) "Votre chauffeur est en route." else "Nous recherchons un chauffeur disponible.",
    )
    ok(CreateCourseResponse(courseId = id, id = id, code = course.code, message = "Course enregistrée."))
}

/** Géométrie GeoJSON LineString d'un trajet direct. */
fun lineString(lat1: Double, lng1: Double, lat2: Double, lng2: Double): JsonObject = buildJsonObject {
    put("type", "LineString")
    put("coordinates", buildJsonArray {
        add(buildJsonArray { add(JsonPrimitive(lng1)); add(JsonPrimitive(lat1)) })
        add(buildJsonArray { add(JsonPrimitive(lng2)); add(JsonPrimitive(lat2)) })
    })
}

/**
 * text/event-stream des changements qui concernent le compte (d'une seule course si
 * [courseId]) ; 401 sans jeton valide.
 */
private suspend fun ApplicationCall.stream(courseId: String?) {
    val account = optionalAccount()
        ?: return fail(HttpStatusCode.Unauthorized, ERR_INVALID_SESSION, "Session invalide ou expirée.")
    val open = Store.streams.getOrPut(account.id) { AtomicInteger() }
    respondBytesWriter(ContentType.Text.EventStream) {
        val lock = Mutex()
        suspend fun send(text: String) = lock.withLock { writeStringUtf8(text); flush() }
        send(":\n\n")
        try {
            coroutineScope {
                launch { while (true) { delay(HEARTBEAT_MS); send(":\n\n") } }
                // Jeton révoqué (déconnexion) : le flux se ferme.
                launch { while (optionalAccount() != null) delay(500); this@coroutineScope.cancel() }
                // Compté ouvert une fois abonné : aucun événement ne se perd après ce point.
                Store.events.onSubscription { open.incrementAndGet() }
                    .filter { (id, msg) -> id == account.id && (courseId == null || msg.data.courseId == courseId) }
                    .collect { (_, msg) -> send("data: ${Store.json.encodeToString(SseMessage.serializer(), msg)}\n\n") }
            }
        } finally {
            open.decrementAndGet()
        }
    }
}
