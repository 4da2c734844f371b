/*
 * Runs the client flow from a console against the backend that ApiConfig points at. One ApiClient
 * is shared by every API object, and one SessionManager is shared by the login repository, the
 * realtime client and its ClientRepository. The example signs in through LoginViewModel and waits
 * on its state flow. It then reads the user from the session and loads the first page of courses
 * through CoursesListViewModel. The courses step comes after a successful login so that the
 * session is already open. The example ends by logging out and closing the shared HTTP client.
 */
package example

import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.storage.SecureStorage
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.data.storage.SessionState
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.presentation.auth.LoginViewModel
import com.jalrovik.icab.shared.presentation.courses.CoursesListViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

/** Exemple du README : connexion du client de démonstration, puis ses courses. */
@OptIn(ExperimentalCoroutinesApi::class)
fun main() = runBlocking {
    // Une appli desktop a son Main (Swing) ; en console, les view-models tournent sur Default.
    Dispatchers.setMain(Dispatchers.Default)

    val client = ApiClient()
    val session = SessionManager(SecureStorage())
    val realtime = ClientRealtime(SseClient(client.httpClient), session, ClientRepository(ClientApi(client), session))

    val login = LoginViewModel(AuthRepository(AuthApi(client), session))
    login.onTelephoneChange("90 00 00 01")
    login.onPasswordChange("secret123")
    login.submit()
    // Waits up to 10 s for the first state that is either authenticated or carries an error. If
    // neither comes, withTimeout throws and main ends.
    val signedIn = withTimeout(10_000) { login.state.first { it.authenticated || it.error != null } }
    // error() throws IllegalStateException, so a refused login stops the example before the
    // session is read.
    signedIn.error?.let { error("Connexion refusée : ${it.userMessage}") }
    // The cast assumes the session is Authenticated once the login state reports success. Any
    // other state throws ClassCastException.
    val user = (session.state.value as SessionState.Authenticated).user
    println("Connecté : ${user.noms} (${user.telephone})")

    val courses = CoursesListViewModel(CourseRepository(CoursesApi(client)), realtime)
    courses.loadFirstPage()
    // Waits up to 10 s for the first list state whose isLoading is false.
    val page = withTimeout(10_000) { courses.state.first { !it.isLoading } }
    // With 3 pages in all, the first load prints "page 1/3".
    println("Courses : ${page.courses.size} (page ${page.page}/${page.totalPages})")
    // lieu is nullable, so a course without places prints "null → null".
    page.courses.forEach { println("  ${it.code}  ${it.status}  ${it.lieu?.depart} → ${it.lieu?.arrivee}") }

    session.logout()
    // The HTTP client is shared by every API and by the SSE client, so it is closed only after
    // logout.
    client.httpClient.close()
}
