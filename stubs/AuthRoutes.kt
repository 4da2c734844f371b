/*
 * Stand-in for the real backend: auth routes.
 */
package stub

import io.ktor.server.routing.Route

fun Route.authRoutes() {
}
