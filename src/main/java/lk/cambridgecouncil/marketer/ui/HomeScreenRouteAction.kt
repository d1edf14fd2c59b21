package lk.cambridgecouncil.marketer.ui

import lk.cambridgecouncil.marketer.data.RouteSummary

// Click handler for a route row: opens the route by its id.
internal fun openRouteAction(r: RouteSummary, onOpenRoute: (String) -> Unit): () -> Unit = { onOpenRoute(r.id) }
