/*
 * Stand-in for the real backend, which can't be had here: in-memory data seeded from
 * stubs/seed.json at each start. Not part of the library; tests and the README example use it.
 */
package stub

import com.jalrovik.icab.shared.core.COURSE_COMPLETED
import com.jalrovik.icab.shared.data.model.AppRelease
import com.jalrovik.icab.shared.data.model.ChauffeurEmbedded
import com.jalrovik.icab.shared.data.model.ClientEmbedded
import com.jalrovik.icab.shared.data.model.ClientUser
import com.jalrovik.icab.shared.data.model.CouponSnapshot
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.Message
import com.jalrovik.icab.shared.data.model.PieceIdentite
import com.jalrovik.icab.shared.data.model.Service
import com.jalrovik.icab.shared.data.model.ServiceOverride
import com.jalrovik.icab.shared.data.model.StaffUser
import com.jalrovik.icab.shared.data.model.Vehicule
import com.jalrovik.icab.shared.data.model.VehiculeEmbedded
import com.jalrovik.icab.shared.data.realtime.SseData
import com.jalrovik.icab.shared.data.realtime.SseMessage
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

const val ROLE_CLIENT = "CLIENT"
const val ROLE_CHAUFFEUR = "CHAUFFEUR"
const val ROLE_PARTENAIRE = "PARTENAIRE"

/** Vitesse moyenne en ville pour les durées de trajet. */
const val CITY_SPEED_KMH = 25.0

/** Compte client ou staff, avec son mot de passe. */
@Serializable
class Account(
    val id: String,
    val role: String,
    val code: String,
    val noms: String,
    val telephone: String,
    val username: String? = null,
    var password: String,
    val email: String? = null,
    val genre: String? = null,
    val type: String? = null,
    var statutPiece: String? = null,
    var pieceIdentite: PieceIdentite? = null,
    val createdAt: String = Instant.now().toString(),
) {
    fun toClientUser() = ClientUser(
        id = id, noms = noms, username = username, telephone = telephone, email = email, genre = genre,
        type = type, code = code, role = role, statut = "__ACTIVE__", statutPiece = statutPiece,
        coursesCompletedCount = Store.courses.count { it.clientId == id && it.course.status == COURSE_COMPLETED },
        pieceIdentite = pieceIdentite, createdAt = createdAt,
    )

    fun toStaffUser() = StaffUser(
        id = id, role = role, noms = noms, username = username, telephone = telephone, email = email, code = code,
    )
}

@Serializable
class SeedVehicule(
    @SerialName("_id") val id: String,
    val code: String,
    val plaque: String,
    val type: String,
    val marque: String,
    val modele: String,
    val couleur: String,
    val utilisableCourse: Boolean = true,
    val utilisableLocation: Boolean = true,
    val serviceOverrides: List<ServiceOverride> = emptyList(),
    val chauffeur: String? = null,
    val partenaire: String? = null,
    val pourcentagePartenaire: Int = 0,
) {
    fun toVehicule() = Vehicule(
        id, code, plaque, type, marque, modele, couleur, utilisableCourse, utilisableLocation, serviceOverrides,
    )

    fun embedded() = VehiculeEmbedded(id, code, plaque, marque, modele)

    /** Tarif actif et positif de ce véhicule pour [serviceId], sinon null. */
    fun tarif(serviceId: String): Double? =
        serviceOverrides.firstOrNull { it.service == serviceId }?.takeIf { it.actif && it.montant > 0.0 }?.montant
}

@Serializable
class Place(
    val place_id: Long,
    val name: String,
    val lat: Double,
    val lon: Double,
    val road: String,
    val suburb: String,
    val city: String,
)

@Serializable
class Seed(
    val tvaRate: Double,
    val accounts: List<Account>,
    val services: List<Service>,
    val vehicules: List<SeedVehicule>,
    val places: List<Place>,
    /** AppRelease et sa clé `platform`. */
    val releases: List<JsonObject>,
    val coupons: List<CouponSnapshot>,
)

/** Course et ses liens, que le modèle client ne porte qu'en partie. */
class StubCourse(
    @Volatile var course: Course,
    @Volatile var clientId: String?,
    val guestPhone: String?,
    val chauffeurId: String?,
    val vehiculeId: String?,
    val partenaireId: String?,
) {
    fun concerns(account: Account) = account.id in listOf(clientId, chauffeurId, partenaireId)
}

object Store {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    lateinit var seed: Seed
        private set
    val accounts = ConcurrentHashMap<String, Account>()
    /** Jeton bearer → id du compte ; retiré à la déconnexion. */
    val tokens = ConcurrentHashMap<String, String>()
    val courses = CopyOnWriteArrayList<StubCourse>()
    /** Messages et id du client destinataire. */
    val messages = CopyOnWriteArrayList<Pair<String, Message>>()
    /** Jeton X-OTP-Token vérifié → numéro. */
    val otpTokens = ConcurrentHashMap<String, String>()
    /** Dernier code SMS "envoyé" à chaque numéro (aucun SMS ne part). */
    val lastSms = ConcurrentHashMap<String, String>()
    /** Événements temps réel : id du compte concerné, trame. */
    val events = MutableSharedFlow<Pair<String, SseMessage>>(extraBufferCapacity = 1024)
    /** Flux /stream ouverts, par compte. */
    val streams = ConcurrentHashMap<String, AtomicInteger>()
    private val courseCounter = AtomicInteger()

    /** (Re)charge l'état depuis le fichier de données. */
    fun load(file: File) {
        seed = json.decodeFromString(Seed.serializer(), file.readText())
        accounts.clear(); tokens.clear(); courses.clear(); messages.clear(); otpTokens.clear(); lastSms.clear()
        seed.accounts.forEach { accounts[it.id] = it }
    }

    fun issueToken(account: Account): String = UUID.randomUUID().toString().also { tokens[it] = account.id }

    fun clientByPhone(phone: String) = accounts.values.firstOrNull { it.role == ROLE_CLIENT && it.telephone == phone }

    fun vehicule(id: String?) = seed.vehicules.firstOrNull { it.id == id }

    fun release(platform: String): AppRelease? = seed.releases
        .filter { it["platform"]?.toString()?.trim('"') == platform }
        .map { json.decodeFromJsonElement(AppRelease.serializer(), it) }
        .maxByOrNull { it.versionCode }

    fun nextCourseCode() = "C-%06d".format(courseCounter.incrementAndGet())

    fun embeddedClient(account: Account?) = account?.let {
        ClientEmbedded(it.id, it.code, it.noms, it.telephone, it.email)
    }

    fun embeddedChauffeur(id: String?) = accounts[id]?.let {
        json.encodeToJsonElement(ChauffeurEmbedded(it.id, it.code, it.noms, it.telephone))
    }

    /**
     * Une course a changé : message pour son client, événement pour chaque compte concerné
     * (client, chauffeur, partenaire).
     */
    fun courseChanged(c: StubCourse, type: String, titre: String, contenu: String) {
        val now = Instant.now().toString()
        c.clientId?.let { clientId ->
            val message = Message(UUID.randomUUID().toString(), titre, contenu, type, c.course.code, createdAt = now)
            messages.add(clientId to message)
        }
        val frame = SseMessage(type, SseData(c.course.id, listOf("courses", "course:${c.course.id}")))
        listOfNotNull(c.clientId, c.chauffeurId, c.partenaireId).distinct().forEach { events.tryEmit(it to frame) }
    }

    /** Courses terminées qui passent [filter]. */
    fun completed(filter: (StubCourse) -> Boolean) =
        courses.filter { filter(it) && it.course.status == COURSE_COMPLETED }
}

/** Distance orthodromique en mètres. */
fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

/** Durée en secondes à la vitesse moyenne en ville. */
fun cityDurationSeconds(meters: Double) = meters / (CITY_SPEED_KMH * 1000.0 / 3600.0)

fun round2(v: Double) = Math.round(v * 100.0) / 100.0
