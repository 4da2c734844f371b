/*
 * Stand-in for the real backend: client routes.
 */
package stub

import io.ktor.server.routing.Route

fun Route.clientRoutes() {
}
