/*
 * Sorts route summaries latest routeDate first by passing b before a to compareValues.
 */
package lk.cambridgecouncil.marketer.ui

import lk.cambridgecouncil.marketer.data.RouteSummary

/** Newest route date first. */
class RouteDateDescending : Comparator<RouteSummary> {
    override fun compare(a: RouteSummary, b: RouteSummary): Int =
        compareValues(b.routeDate, a.routeDate)
}
