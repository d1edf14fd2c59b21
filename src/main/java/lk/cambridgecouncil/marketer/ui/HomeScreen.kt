/*
 * Builds the marketer's home feed. It loads three things: queue counts, the active goal with a
 * month-to-date visit total, and the routes for a two-week window that starts on a Monday. The
 * routes are filtered down to the selected day span and laid out as header, goal, in-progress and
 * route cards inside a LazyColumn. RouteCard maps a route's status to colours and shows a
 * visited-over-total progress bar. The small formatting helpers at the end turn raw distance,
 * travel-mode and ISO date strings into labels.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.RouteSummary
import lk.cambridgecouncil.marketer.data.Session

/**
 * Only a week change triggers a route fetch. Moving rangeStart or rangeEnd just re-filters the
 * routes already loaded during recomposition.
 */
@Composable
fun HomeScreen(
    session: Session,
    onOpenRoute: (String) -> Unit,
    onRegistrations: () -> Unit,
    onProfile: () -> Unit,
    onOpenGoals: () -> Unit = {},
) {
    var routes by remember { mutableStateOf<List<RouteSummary>>(emptyList()) }
    val ptCount = remember { mutableStateOf(0) }
    val pcCount = remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    val goalsStore = remember { GoalsStore(ctx) }
    val activeGoal = remember { mutableStateOf<Goal?>(null) }
    val monthVisits = remember { mutableIntStateOf(0) }
    val today = remember { LocalDate.now() }
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. A Thursday (4) therefore steps back
    // 3 days, and a Sunday steps back 6, so the result is always this week's Monday.
    val baseMonday = remember { today.minusDays((today.dayOfWeek.value - 1).toLong()) }
    val weekOffset = remember { mutableIntStateOf(0) }
    // Keyed on the offset so it recomputes when the week changes. An offset of -1 gives the
    // previous week's Monday.
    val monday = remember(weekOffset.intValue) { baseMonday.plusWeeks(weekOffset.intValue.toLong()) }
    // Two weeks starting on the shown Monday.
    val days = remember(monday) { (0..13).map { monday.plusDays(it.toLong()) } }
    // Selected span as indices into days.
    val rangeStart = remember { mutableIntStateOf(0) }
    // The default span 0..6 selects the first of the two weeks, Monday to Sunday. Both indices
    // must stay within 0..13 because days is indexed directly further down.
    val rangeEnd = remember { mutableIntStateOf(6) }
    val stripWidthPx = remember { mutableIntStateOf(0) }

    // Runs once while this screen stays in composition. With no token, both counts stay 0. Any
    // failure is swallowed and leaves the previous values in place; the pair's first value goes to
    // ptCount and its second to pcCount.
    LaunchedEffect(Unit) {
        val t = session.token ?: return@LaunchedEffect
        runCatching { Api.queueCounts(t) }.getOrNull()?.let { ptCount.value = it.first; pcCount.value = it.second }
    }
    // Active goal plus the stops visited since the 1st of this month.
    LaunchedEffect(Unit) {
        // Goals are read before the token check, so the active goal still loads without a session
        // token. If several goals are ACTIVE, the first one wins.
        activeGoal.value = goalsStore.load().firstOrNull { it.status == GoalStatus.ACTIVE }
        val t = session.token ?: return@LaunchedEffect
        runCatching {
            // Covers the 1st of the current month through today, both as ISO strings. On the 17th,
            // for example, every route from the 1st to the 17th adds its visitedCount to the
            // total.
            Api.listRoutes(t, today.withDayOfMonth(1).toString(), today.toString())
                .sumOf { it.visitedCount }
        }.getOrNull()?.let { monthVisits.intValue = it }
    }
    // Re-runs whenever the week offset changes and fetches all 14 days. The selected indices are
    // kept as they are, so the same span applies to the new window.
    LaunchedEffect(weekOffset.intValue) {
        val t = session.token ?: return@LaunchedEffect
        runCatching {
            Api.listRoutes(t, days.first().toString(), days.last().toString())
                .sortedWith(RouteDateDescending())
        }.getOrNull()?.let { routes = it }
    }

    // Read on every recomposition. Hours 0 to 4 fall into the else branch, so they count as
    // evening.
    val hour = LocalTime.now().hour
    val greeting = when (hour) {
        in 5..11 -> "Good morning"
        in 12..17 -> "Good afternoon"
        else -> "Good evening"
    }
    val name = session.fullName ?: session.username ?: "Marketer"
    // Blank pieces are dropped, so a double space can't produce an empty word, which would make
    // first() throw. "Ana Maria Silva" gives "AM", a single-word name gives one letter, and a
    // blank name gives an empty string.
    val initials = name.trim().split(" ").filter { !it.isBlank() }.take(2)
        .joinToString("") { it.first().toString().uppercase() }
    val startDate = days[rangeStart.intValue]
    val endDate = days[rangeEnd.intValue]
    // A route whose routeDate fails to parse is silently excluded. Both range bounds are
    // inclusive.
    val rangeRoutes = routes.filter { r ->
        val d = runCatching { LocalDate.parse(r.routeDate) }.getOrNull()
        d != null && d >= startDate && d <= endDate
    }
    // Only the first in-progress route in the span gets the extra card. That route also appears
    // again in the list below.
    val inProgress = rangeRoutes.firstOrNull { it.status.equals("IN_PROGRESS", true) }
    // Built from the whole two-week fetch rather than the selected span, and kept as raw date
    // strings.
    val routeDays = routes.map { it.routeDate }.toSet()
    // Only the end date's month is named. A span from the 28th of one month to the 4th of the next
    // reads as "28–4" followed by the later month.
    val rangeLabel = "${startDate.dayOfMonth}\u2013${endDate.dayOfMonth} " +
        endDate.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { GreetingHeader(onProfile, greeting, name, initials) }

        item {
            with(RangeHeaderItem(rangeLabel, rangeRoutes, weekOffset, stripWidthPx, rangeStart, rangeEnd, days, routeDays)) {
                invoke()
            }
        }

        item { with(GoalWidgetItem(onOpenGoals, activeGoal, monthVisits)) { invoke() } }
        if (inProgress != null) {
            item { RouteInProgressCard(inProgress, onOpenRoute) }
        }
        // Route ids act as LazyColumn keys, so they must be unique within rangeRoutes.
        items(rangeRoutes, key = { it.id }) { r ->
            RouteCard(r, Modifier.padding(horizontal = 18.dp), openRouteAction(r, onOpenRoute))
        }
        if (rangeRoutes.isEmpty()) {
            item {
                Text(
                    "No routes in this range.",
                    color = Klc.textFaint, fontSize = 13.sp, fontFamily = Poppins,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 26.dp),
                )
            }
        }
        item { with(RegistrationsItem(onRegistrations, ptCount, pcCount)) { Content() } }
    }
}

/**
 * A 44dp tappable square with an orange icon. desc becomes the icon's content description.
 */
@Composable
fun ArrowChip(icon: ImageVector, desc: String, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(13.dp))
            .background(Klc.card).border(1.dp, Klc.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, desc, Modifier.size(19.dp), tint = Klc.orange) }
}

// ====== RouteCard ======
// Soft icon disc + identity + status pill, then a tinted progress bar,
// then two quiet plain-icon meta chips (distance · travel mode).

fun fmtKm(km: Double?): String = if (km == null) "0.0 km" else String.format("%.1f km", km)

/**
 * The status is upper-cased first, so matching ignores case. Any status other than the listed ones
 * falls through to the warning colours.
 */
private fun routeKind(status: String): RouteKind = when (status.uppercase()) {
    "IN_PROGRESS" -> RouteKind(Klc.infoSoft, Klc.info, Klc.info)
    "COMPLETED", "APPROVED" -> RouteKind(Klc.successSoft, Klc.success, Klc.success)
    else -> RouteKind(Klc.warningSoft, Klc.warning, Klc.orange)
}

@Composable
fun RouteCard(r: RouteSummary, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val k = routeKind(r.status)
    AppCard(modifier.fillMaxWidth(), onClick, 16) {
        Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconDisc(k.discBg) { Icon(Icons.Outlined.Place, null, Modifier.size(17.dp), tint = k.discFg) }
                Spacer(Modifier.size(10.dp))
                Column(Modifier.weight(1f)) {
                    Display(r.areaName, 16)
                    // The district has its first letter title-cased. When district is null, the
                    // travel-mode label takes its place.
                    val place = r.district?.replaceFirstChar { it.titlecase(Locale.getDefault()) }
                        ?: modeLabel(r.travelMode)
                    Text(
                        "${prettyDate(r.routeDate)} \u00b7 $place", color = Klc.textSoft,
                        fontSize = 12.sp, fontFamily = Poppins,
                    )
                }
                // Underscores become spaces, so "IN_PROGRESS" shows as "IN PROGRESS".
                StatusPill(r.status.replace("_", " "))
            }
            Spacer(Modifier.height(13.dp))
            // Route progress = stops visited out of all stops.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // For example, 3 of 8 stops visited gives 0.375. A zero stop count shows an empty
                // bar instead of dividing by zero.
                KlcProgress(
                    if (r.stopCount > 0) r.visitedCount / r.stopCount.toFloat() else 0f,
                    k.bar,
                    Modifier.weight(1f),
                )
                Text("${r.visitedCount}/${r.stopCount}", color = Klc.textSoft,
                    fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
            }
            Spacer(Modifier.height(11.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                MetaChip(Icons.Outlined.ShowChart, fmtKm(r.plannedKm))
                // Only OWN_VEHICLE, in any case, gets the car icon. Every other mode shows the bus
                // icon next to the "Taxi" label.
                MetaChip(
                    if (r.travelMode.equals("OWN_VEHICLE", true)) Icons.Outlined.DirectionsCar
                    else Icons.Outlined.DirectionsBus,
                    modeLabel(r.travelMode),
                )
            }
        }
    }
}

@Composable
private fun MetaChip(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Icon(icon, null, Modifier.size(14.dp), tint = Klc.textFaint)
        Text(text, color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins)
    }
}

/**
 * Case-insensitive match. Any other value, including an empty one, is labelled "Taxi".
 */
fun modeLabel(mode: String) = if (mode.equals("OWN_VEHICLE", true)) "Own vehicle" else "Taxi"

/**
 * A parseable ISO date becomes its day of month followed by the short month name in the default
 * locale. Anything that fails to parse is returned unchanged.
 */
fun prettyDate(iso: String): String = try {
    val d = LocalDate.parse(iso); "${d.dayOfMonth} ${d.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())}"
} catch (_: Exception) { iso }
