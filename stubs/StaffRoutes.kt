/*
 * Stand-in for the real backend: staff routes (the chauffeur runs his courses, chauffeur and
 * partner dashboards).
 */
package stub

import com.jalrovik.icab.shared.core.COURSE_CANCELLED
import com.jalrovik.icab.shared.core.COURSE_COMPLETED
import com.jalrovik.icab.shared.core.COURSE_CONFIRMED
import com.jalrovik.icab.shared.core.COURSE_STARTED
import com.jalrovik.icab.shared.core.COURSE_WAITING
import com.jalrovik.icab.shared.core.ERR_DEJA_ENCAISSE
import com.jalrovik.icab.shared.core.ERR_INVALID_ENTRIES
import com.jalrovik.icab.shared.core.ERR_NOT_FOUND
import com.jalrovik.icab.shared.data.model.CompleteCourseBody
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CourseEncaissement
import com.jalrovik.icab.shared.data.model.DashboardChauffeur
import com.jalrovik.icab.shared.data.model.DashboardPartenaire
import com.jalrovik.icab.shared.data.model.ModePaiementBody
import com.jalrovik.icab.shared.data.model.RevenuPeriode
import com.jalrovik.icab.shared.data.model.RevenuVehicule
import com.jalrovik.icab.shared.data.model.StatsMois
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** État propre aux routes staff. */
private object StaffState {
    /** Une transition à la fois : deux appels simultanés ne passent pas la même étape. */
    val lock = Mutex()
    /** Id de course → fin déclarée par le chauffeur (endDateTime), pour les périodes. */
    val completedAt = ConcurrentHashMap<String, Instant>()
}

fun Route.staffRoutes() {
    post("/courses/{id}/waiting") {
        val chauffeur = call.account(ROLE_CHAUFFEUR) ?: return@post
        call.transition(chauffeur, COURSE_CONFIRMED, "Votre chauffeur est arrivé", "Il vous attend au point de prise en charge.") {
            it.copy(status = COURSE_WAITING)
        }
    }
    post("/courses/{id}/start") {
        val chauffeur = call.account(ROLE_CHAUFFEUR) ?: return@post
        call.transition(chauffeur, COURSE_WAITING, "Course démarrée", "Bonne route.") { it.copy(status = COURSE_STARTED) }
    }
    post("/courses/{id}/complete") {
        val chauffeur = call.account(ROLE_CHAUFFEUR) ?: return@post
        val body = runCatching { call.receive<CompleteCourseBody>() }.getOrNull()
        val end = body?.endDateTime?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (end == null) return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Heure de fin invalide.")
        call.transition(chauffeur, COURSE_STARTED, "Course terminée", "Merci d'avoir voyagé avec nous.") {
            StaffState.completedAt[it.id] = end
            it.copy(status = COURSE_COMPLETED, montantFinal = it.montantTTC)
        }
    }
    post("/courses/{id}/mode-paiement") {
        val chauffeur = call.account(ROLE_CHAUFFEUR) ?: return@post
        val mode = runCatching { call.receive<ModePaiementBody>() }.getOrNull()?.modePaiement?.takeIf { it.isNotBlank() }
            ?: return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Mode de paiement manquant.")
        call.transition(chauffeur, COURSE_COMPLETED, "Paiement enregistré", "Mode de paiement : $mode.") {
            it.copy(modePaiementClient = mode, encaissement = CourseEncaissement(lignesEffectives = it.decomposition))
        }
    }

    get("/dashboard") {
        val account = call.account(ROLE_CHAUFFEUR, ROLE_PARTENAIRE) ?: return@get
        if (account.role == ROLE_CHAUFFEUR) {
            val mine = Store.courses.filter { it.chauffeurId == account.id }
            val done = mine.filter { it.course.status == COURSE_COMPLETED }
            return@get call.ok(DashboardChauffeur(
                chauffeur = account.toStaffUser(), coursesRecentes = recent(mine),
                gainTotal = round2(done.sumOf { it.final }), nombreCourses = done.size, statsMois = statsMois(mine),
            ))
        }
        val vehicules = Store.seed.vehicules.filter { it.partenaire == account.id }
        val mine = Store.courses.filter { c -> vehicules.any { it.id == c.vehiculeId } }
        val done = mine.filter { it.course.status == COURSE_COMPLETED }
        call.ok(DashboardPartenaire(
            partenaire = account.toStaffUser(), coursesRecentes = recent(mine),
            gainTotal = round2(done.sumOf { it.part }), nombreCourses = done.size,
            vehiculesActifs = vehicules.count { it.chauffeur != null }, statsMois = statsMois(mine),
            revenusParVehicule = vehicules.map { v ->
                val courses = done.filter { it.vehiculeId == v.id }
                RevenuVehicule(
                    vehiculeId = v.id, code = v.code, marqueModele = "${v.marque} ${v.modele}", nombreCourses = courses.size,
                    montantTotal = round2(courses.sumOf { it.final }), partPartenaireTotal = round2(courses.sumOf { it.part }),
                    pourcentageMoyen = if (courses.isEmpty()) v.pourcentagePartenaire
                    else Math.round(courses.map { it.pourcentage }.average()).toInt(),
                )
            },
            revenusParPeriode = done.groupBy { YearMonth.from(it.completedAt.atZone(ZoneOffset.UTC)).toString() }
                .toSortedMap().map { (periode, courses) ->
                    RevenuPeriode(periode, courses.size, round2(courses.sumOf { it.final }), round2(courses.sumOf { it.part }))
                },
        ))
    }
}

/**
 * Étape de [chauffeur] sur l'une de ses courses : NOT_FOUND si elle n'est pas à lui,
 * INVALID_ENTRIES hors de l'état [from], DEJA_ENCAISSE pour un second paiement. Répond la
 * course mise à jour.
 */
private suspend fun ApplicationCall.transition(
    chauffeur: Account, from: String, titre: String, contenu: String, change: (Course) -> Course,
) {
    val id = parameters["id"]
    val stub = Store.courses.firstOrNull { it.course.id == id && it.chauffeurId == chauffeur.id }
        ?: return fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Course introuvable.")
    val updated = StaffState.lock.withLock {
        val course = stub.course
        when {
            from == COURSE_COMPLETED && course.encaissement != null -> return fail(HttpStatusCode.Conflict, ERR_DEJA_ENCAISSE, "Cette course est déjà encaissée.")
            course.status != from -> return fail(HttpStatusCode.Conflict, ERR_INVALID_ENTRIES, "Cette étape ne suit pas l'état actuel de la course.")
        }
        change(course).copy(updatedAt = Instant.now().toString()).also { stub.course = it }
    }
    Store.courseChanged(stub, "course_updated", "$titre (${updated.code})", contenu)
    ok(updated)
}

private fun recent(courses: List<StubCourse>) = courses.map { it.course }.sortedByDescending { it.createdAt }.take(5)

/** Terminées et annulées du mois en cours (UTC). */
private fun statsMois(courses: List<StubCourse>): StatsMois {
    val month = YearMonth.now(ZoneOffset.UTC)
    fun Instant.inMonth() = YearMonth.from(atZone(ZoneOffset.UTC)) == month
    return StatsMois(
        terminees = courses.count { it.course.status == COURSE_COMPLETED && it.completedAt.inMonth() },
        annulees = courses.count {
            it.course.status == COURSE_CANCELLED &&
                (it.course.canceledAt ?: it.course.updatedAt)?.let { t -> runCatching { Instant.parse(t) }.getOrNull() }?.inMonth() == true
        },
    )
}

private val StubCourse.completedAt: Instant
    get() = StaffState.completedAt[course.id] ?: course.updatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now()
private val StubCourse.final get() = course.montantFinal ?: 0.0
private val StubCourse.pourcentage get() = course.pourcentagePartenaire ?: Store.vehicule(vehiculeId)?.pourcentagePartenaire ?: 0
private val StubCourse.part get() = final * pourcentage / 100.0
