/*
 * Wraps a route so that calling it passes that route's id to onOpen.
 */
package lk.cambridgecouncil.marketer.ui

import lk.cambridgecouncil.marketer.data.RouteSummary

internal class RoutesScreenOpenRouteAction(
    private val onOpen: (String) -> Unit,
    private val route: RouteSummary
) : () -> Unit {
    override fun invoke() = onOpen(route.id)
}
