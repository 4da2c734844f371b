/*
 * Stand-in for the real backend: staff routes.
 */
package stub

import io.ktor.server.routing.Route

fun Route.staffRoutes() {
}
