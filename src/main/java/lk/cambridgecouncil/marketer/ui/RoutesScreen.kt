/*
 * Shows a screen of route summaries fetched from Api for a date window around today, with a reload
 * button, a banner for the route in progress, empty and error messages, one card per route and a
 * floating plan button. The list, loading flag, error text and a reload counter live in remembered
 * state. Bumping the counter restarts the fetch effect, which cancels any fetch still running. The
 * tracker's shared state feeds the banner a live distance. RouteListCard turns one summary into a
 * title, a status pill and a single joined detail line.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.isActive
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.RouteSummary
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.tracking.TrackingStateHolder

/** Route list screen: recent and upcoming routes, the one in progress, and a button to plan a new one. */
@Composable
fun RoutesScreen(session: Session, onBack: () -> Unit, onPlan: () -> Unit, onOpen: (String) -> Unit) {
    // Starts empty and keeps the previous list during a reload until the new result replaces it.
    var routes by remember { mutableStateOf<List<RouteSummary>>(emptyList()) }
    // Starts true so the empty state cannot flash before the first fetch finishes.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only changes of this counter matter, not its value, because it serves as the effect key.
    var reloadKey by remember { mutableStateOf(0) }
    // May hold null, so every read below goes through a safe call.
    val trackingState by TrackingStateHolder.state.collectAsState()

    // Runs on first composition and again each time reloadKey changes, cancelling the previous
    // coroutine first.
    LaunchedEffect(reloadKey) {
        val token = session.token ?: return@LaunchedEffect
        // Clearing error here removes an old message as soon as a new fetch begins.
        loading = true; error = null
        // A fetch cancelled by a newer Reload leaves error and loading to the newer one.
        try {
            // Routes from 60 days ago up to two weeks ahead.
            val today = java.time.LocalDate.now()
            // LocalDate.toString gives ISO yyyy-MM-dd strings. The list is ordered by the
            // RouteDateDescending comparator before it is stored.
            routes = Api.listRoutes(
                token,
                today.minusDays(60).toString(),
                today.plusDays(14).toString()
            ).sortedWith(RouteDateDescending())
        } catch (e: Exception) { if (isActive) error = e.message ?: "Couldn't load routes" } finally { if (isActive) loading = false }
    }

    // Status is matched without regard to case, so "in_progress" also counts. If several routes
    // match, only the first in sorted order gets the banner.
    val inProgress = routes.firstOrNull { it.status.equals("IN_PROGRESS", ignoreCase = true) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            contentPadding = PaddingValues(top = 6.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            item {
                TextButton(onClick = { reloadKey++ }) {
                    Text(
                        "Reload", color = Klc.primary, fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp, fontFamily = Poppins
                    )
                }
            }

            if (inProgress != null) {
                // Live distance from the tracker when it follows this route, else the stored GPS distance.
                val live = trackingState?.takeIf { it.routeId == inProgress.id }?.trackedKm
                    ?: inProgress.gpsKm ?: 0.0
                item {
                    AppCard(Modifier.fillMaxWidth(), onClick = { onOpen(inProgress.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.PlayArrow, null, tint = Klc.primary)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "Route in progress", color = Klc.primary,
                                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp, fontFamily = Poppins
                                )
                                // %.1f rounds to one decimal, so 3.46 km shows as "3.5 km", using
                                // the default locale's decimal mark.
                                Text(
                                    "${inProgress.areaName} · %.1f km traced · tap to continue".format(live),
                                    color = Klc.primary.copy(alpha = 0.8f), fontSize = 12.sp, fontFamily = Poppins
                                )
                            }
                        }
                    }
                }
            }

            // Shown only after a fetch has finished with no routes and no error. A failed fetch
            // shows its message here instead.
            if (!loading && routes.isEmpty() && error == null) {
                item { RoutesEmptyState() }
            }

            error?.let { item { RoutesScreenMessageItem(it) } }

            // Keying by id lets Compose keep each card's identity when the list is reordered.
            // Compose requires these keys to be unique.
            items(routes, key = { it.id }) { r ->
                RouteListCard(r, onClick = RoutesScreenOpenRouteAction(onOpen, r))
            }
        }

        // Overlays the list at the bottom-end corner. The list's 96 dp bottom padding lets the
        // last card scroll clear of it.
        DeepButton("Plan route", onClick = onPlan,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 18.dp).width(156.dp)) {
            Icon(Icons.Outlined.Add, contentDescription = null)
        }
    }
}

@Composable private fun RouteListCard(r: RouteSummary, modifier: Modifier = Modifier, onClick: () -> Unit) {
    AppCard(modifier.fillMaxWidth(), onClick = onClick, 15) {
        Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Display(r.areaName, size = 16, modifier = Modifier.weight(1f))
                // Underscores become spaces, so "IN_PROGRESS" shows as "IN PROGRESS".
                StatusPill(r.status.replace("_", " "))
            }
            Spacer(Modifier.height(6.dp))
            // listOfNotNull drops missing parts. For example, a route with no planned km and 0.0
            // GPS km shows only the date, "3/10 visited" and the mode label, joined by " · ".
            Text(
                listOfNotNull(
                    prettyDate(r.routeDate),
                    "${r.visitedCount}/${r.stopCount} visited",
                    r.plannedKm?.let { "%.1f km planned".format(it) },
                    r.gpsKm?.takeIf { it > 0 }?.let { "%.1f km GPS".format(it) },
                    modeLabel(r.travelMode)
                ).joinToString(" · "),
                color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins
            )
        }
    }
}
