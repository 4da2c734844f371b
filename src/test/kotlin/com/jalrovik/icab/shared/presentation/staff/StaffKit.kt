package com.jalrovik.icab.shared.presentation.staff

import com.jalrovik.icab.shared.TestBackend
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.Course
import com.jalrovik.icab.shared.data.model.CreateCourseRequest
import com.jalrovik.icab.shared.data.model.HeureCourse
import com.jalrovik.icab.shared.data.model.LieuCourse
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.serialization.kotlinx.json.json
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

/**
 * Outils des tests staff. La session staff passe par l'appli (StaffAuthApi, StaffSessionManager,
 * BearerTokenCache) ; le client qui réserve, ou le chauffeur vu du partenaire, agit depuis son
 * propre appareil : un ApiClient qui porte toujours son jeton.
 */
object StaffKit {
    /** Connexion staff comme l'appli : StaffAuthApi puis [session] (par défaut, une nouvelle). */
    fun signIn(
        username: String,
        password: String,
        session: StaffSessionManager = StaffSessionManager(TestBackend.freshStorage().also { TestBackend.start() }),
    ): StaffSessionManager {
        val login = runBlocking { StaffAuthApi(ApiClient()).login(username, password) }.getOrNull()!!
        session.login(login.token, login.user)
        return session
    }

    fun signOut(session: StaffSessionManager) {
        runBlocking { StaffAuthApi(ApiClient()).logout() }
        session.logout()
    }

    fun device(token: String) = ApiClient(HttpClient(CIO) {
        expectSuccess = false
        install(ContentNegotiation) { json(sharedJson) }
        defaultRequest { bearerAuth(token) }
    })

    private val client by lazy {
        TestBackend.start()
        device(runBlocking { AuthApi(ApiClient()).login("+22790000001", "secret123") }.getOrNull()!!.token)
    }

    /** Le client +22790000001 réserve une course en ville, confiée à chauffeur1 ; rend son id. */
    fun book(): String = runBlocking {
        val lieu = LieuCourse("Grand Marché", 13.5137, 2.1098, "Pont Kennedy", 13.5057, 2.1067)
        val request = CreateCourseRequest("svc-ville", LocalDate.now().toString(), HeureCourse(9, 30), lieu)
        CoursesApi(client).create("", request).getOrNull()!!.id!!
    }

    /** Mène la course [id] jusqu'au paiement en espèces ; rend la course payée. */
    fun runToPaid(api: ChauffeurApi, id: String): Course = runBlocking {
        listOf(api::waiting, api::start, api::complete).forEach { check(it(id) is ApiResult.Success) }
        api.setModePaiement(id, "ESPECES").getOrNull()!!
    }
}
