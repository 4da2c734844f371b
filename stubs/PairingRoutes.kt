/*
 * Stand-in for the real backend: device pairing routes.
 */
package stub

import io.ktor.server.routing.Route

fun Route.pairingRoutes() {
}
