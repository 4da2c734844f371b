/*
 * Stand-in for the real backend: client routes (services, geocoding, routing, course cancel and
 * invoice, client position, messages, install registration, app releases).
 */
package stub

import com.jalrovik.icab.shared.core.COURSE_CANCELLED
import com.jalrovik.icab.shared.core.COURSE_COMPLETED
import com.jalrovik.icab.shared.core.COURSE_CONFIRMED
import com.jalrovik.icab.shared.core.COURSE_PENDING
import com.jalrovik.icab.shared.core.COURSE_STARTED
import com.jalrovik.icab.shared.core.COURSE_WAITING
import com.jalrovik.icab.shared.core.ERR_INVALID_ENTRIES
import com.jalrovik.icab.shared.core.ERR_NOT_FOUND
import com.jalrovik.icab.shared.data.model.CancelCourseRequest
import com.jalrovik.icab.shared.data.model.CancelCourseResponse
import com.jalrovik.icab.shared.data.model.ChauffeurPosition
import com.jalrovik.icab.shared.data.model.ClientEmbedded
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.GeocodeAddress
import com.jalrovik.icab.shared.data.model.GeocodeResult
import com.jalrovik.icab.shared.data.model.InstallRegisterRequest
import com.jalrovik.icab.shared.data.model.InstallRegisterResponse
import com.jalrovik.icab.shared.data.model.PositionReportRequest
import com.jalrovik.icab.shared.data.model.PositionReportResponse
import com.jalrovik.icab.shared.data.model.ReverseGeocodeResult
import com.jalrovik.icab.shared.data.model.RouteApiData
import com.jalrovik.icab.shared.data.model.lignesFiscales
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/** État propre à ces routes : installations enregistrées, par deviceId. */
private object ClientState {
    val installs = ConcurrentHashMap<String, InstallRegisterRequest>()
}

/** Statuts où le client peut encore annuler. */
private val CANCELLABLE = setOf(COURSE_PENDING, COURSE_CONFIRMED, COURSE_WAITING)

/** Statuts d'une course en cours (position du client suivie). */
private val ACTIVE = setOf(COURSE_CONFIRMED, COURSE_WAITING, COURSE_STARTED)

fun Route.clientRoutes() {
    get("/services") {
        val categorie = call.request.queryParameters["categorie"]
        call.ok(Store.seed.services.filter { categorie == null || it.categorie == categorie })
    }

    // Recherche de lieux : chaque mot de q dans le nom ou l'adresse, sans casse ni accents.
    get("/geocode") {
        val words = fold(call.request.queryParameters["q"].orEmpty()).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return@get call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Recherche vide.")
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceAtLeast(1) ?: 5
        call.ok(
            Store.seed.places.filter { p ->
                val text = fold(listOf(p.name, p.road, p.suburb, p.city).joinToString(" "))
                words.all { it in text }
            }.take(limit).map { GeocodeResult(it.place_id, it.lat.toString(), it.lon.toString(), it.displayName(), it.address()) },
        )
    }

    get("/reverse-geocode") {
        val lat = call.request.queryParameters["lat"]?.toDoubleOrNull()
        val lon = call.request.queryParameters["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) {
            return@get call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Coordonnées invalides.")
        }
        val p = Store.seed.places.minBy { haversineMeters(lat, lon, it.lat, it.lon) }
        call.ok(ReverseGeocodeResult(p.place_id, p.lat.toString(), p.lon.toString(), p.displayName(), p.address()))
    }

    // Trajet direct : distance orthodromique, durée à la vitesse moyenne en ville.
    get("/route") {
        val from = latLng(call.request.queryParameters["from"])
        val to = latLng(call.request.queryParameters["to"])
        if (from == null || to == null) {
            return@get call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Paramètres from/to invalides (lat,lng).")
        }
        val meters = haversineMeters(from.first, from.second, to.first, to.second)
        call.ok(RouteApiData(meters, cityDurationSeconds(meters), lineString(from.first, from.second, to.first, to.second)))
    }

    post("/courses/{id}/cancel") {
        val account = call.account() ?: return@post
        val stub = Store.courses.firstOrNull { it.course.id == call.parameters["id"] && it.clientId == account.id }
            ?: return@post call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Course introuvable.")
        val raison = runCatching { call.receive<CancelCourseRequest>() }.getOrNull()?.raison
        // Vérification et changement sous verrou : deux annulations simultanées n'en font qu'une.
        val refused = synchronized(stub) {
            if (stub.course.status !in CANCELLABLE) return@synchronized true
            val now = Instant.now().toString()
            stub.course = stub.course.copy(status = COURSE_CANCELLED, canceledAt = now, updatedAt = now, messageAnnulation = raison)
            false
        }
        if (refused) return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Cette course ne peut plus être annulée.")
        Store.courseChanged(stub, "course_cancelled", "Course ${stub.course.code} annulée", raison ?: "Annulée à votre demande.")
        call.ok(CancelCourseResponse(cancelled = true))
    }

    get("/courses/{id}/invoice") {
        val account = call.account() ?: return@get
        val course = Store.courses.firstOrNull { it.course.id == call.parameters["id"] && it.concerns(account) }?.course
            ?.takeIf { it.status == COURSE_COMPLETED }
            ?: return@get call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Facture introuvable : course absente ou non terminée.")
        call.respondBytes(invoicePdf(course), ContentType.Application.Pdf)
    }

    // Position du client : portée sur sa course active la plus récente.
    post("/position") {
        val account = call.account(ROLE_CLIENT) ?: return@post
        val body = runCatching { call.receive<PositionReportRequest>() }.getOrNull()
            ?: return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Position invalide.")
        // Store.courses suit l'ordre de création : la dernière trouvée est la plus récente.
        val stub = Store.courses.lastOrNull { it.clientId == account.id && it.course.status in ACTIVE }
            ?: return@post call.ok(PositionReportResponse(updated = false))
        val client = stub.course.client ?: ClientEmbedded()
        stub.course = stub.course.copy(
            client = client.copy(position = ChauffeurPosition(body.latitude, body.longitude, Instant.now().toString())),
        )
        call.ok(PositionReportResponse(updated = true, courseCode = stub.course.code))
    }

    get("/messages") {
        val account = call.account(ROLE_CLIENT) ?: return@get
        call.ok(
            Store.messages.filter { it.first == account.id }.map { it.second }.reversed()
                .sortedByDescending { m -> m.createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() } },
        )
    }

    // Sans jeton : l'installation est enregistrée avant toute connexion.
    post("/install/register") {
        val body = runCatching { call.receive<InstallRegisterRequest>() }.getOrNull()
            ?.takeIf { it.deviceId.isNotBlank() && it.platform.isNotBlank() }
            ?: return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "deviceId et platform sont requis.")
        ClientState.installs[body.deviceId] = body
        call.ok(InstallRegisterResponse(registered = true))
    }

    get("/app/release") {
        val platform = call.request.queryParameters["platform"].orEmpty()
        val release = Store.release(platform)
            ?: return@get call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Aucune version publiée pour « $platform ».")
        call.ok(release)
    }
}

/** Minuscules sans accents. */
private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

private fun Place.displayName() = "$name, $road, $suburb, $city"

private fun Place.address() = GeocodeAddress(road, suburb, city, "Niger")

/** "lat,lng" → paire, sinon null. */
private fun latLng(s: String?): Pair<Double, Double>? {
    val parts = s?.split(",")?.map { it.trim().toDoubleOrNull() } ?: return null
    val (lat, lng) = parts.takeIf { it.size == 2 }?.filterNotNull()?.takeIf { it.size == 2 } ?: return null
    return if (lat in -90.0..90.0 && lng in -180.0..180.0) lat to lng else null
}

/** Facture PDF d'une course terminée : code, date, lignes fiscales, total TTC. */
private fun invoicePdf(course: Course): ByteArray = PDDocument().use { doc ->
    val page = PDPage().also(doc::addPage)
    val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    // Caractères hors WinAnsi remplacés, pour ne pas faire échouer l'écriture.
    fun safe(s: String) = s.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
    val lines = buildList {
        add("Facture - course ${course.code}")
        add("Date : ${course.date ?: course.createdAt.orEmpty()}")
        course.service?.let { add("Service : ${it.title}") }
        course.lignesFiscales.forEach { l -> add("${l.code}${l.valeur?.let { " ($it %)" } ?: ""} : ${l.montant} FCFA") }
        add("Total TTC : ${course.montantFinal ?: course.montantTTC ?: 0.0} FCFA")
    }
    PDPageContentStream(doc, page).use { cs ->
        cs.beginText()
        cs.setFont(font, 12f)
        cs.setLeading(18f)
        cs.newLineAtOffset(50f, 740f)
        lines.forEach { cs.showText(safe(it)); cs.newLine() }
        cs.endText()
    }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}
