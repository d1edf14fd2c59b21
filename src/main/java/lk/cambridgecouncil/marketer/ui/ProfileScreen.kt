/*
 * Shows the marketer's profile tab. On first composition it loads, from the API, the home label
 * and travel mode, this month's completed routes, a rate card, the centres they manage and a
 * commission summary, all into remembered state. It then shows these in a lazy list: a header,
 * details, monthly stats, centres, the earnings estimator and sign out. The state holders are
 * handed to child items, so those items update when a load finishes. InfoRow and Stat are small
 * layout pieces used to draw rows and stat cards.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lk.cambridgecouncil.marketer.data.CommissionSummary
import lk.cambridgecouncil.marketer.data.Session

/**
 * onMyCentres defaults to a no-op, so callers with nowhere to navigate can leave it out.
 */
@Composable
fun ProfileScreen(session: Session, onSignOut: () -> Unit, onMyCentres: () -> Unit = {}) {
    // Live details from the API.
    val homeLabel = remember { mutableStateOf<String?>(null) }
    val travelMode = remember { mutableStateOf<String?>(null) }
    // Both stats start at zero, so the row shows "—" and "0" until the routes call returns or if
    // it fails.
    val routeCount = remember { mutableStateOf(0) }
    val trackedKm = remember { mutableStateOf(0.0) }

    // Earnings estimator: start from what the marketer already has — how many
    // centres they manage and roughly how many students each one has.
    val centres = remember { mutableIntStateOf(0) }
    // This 15 stays only if neither a positive rate-card recommendation nor a centre average
    // replaces it below.
    val studentsPerCentre = remember { mutableIntStateOf(15) }   // estimate to start from
    val levelsPerYear = remember { mutableIntStateOf(2) }
    val newCentresPerMonth = remember { mutableIntStateOf(1) }
    val summary = remember { mutableStateOf<CommissionSummary?>(null) }
    val rates = remember { mutableStateOf(EarningsRates.DEFAULT) }
    val ratesSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once while the screen stays in composition. With no token it
    // returns at once and every value keeps its default.
    LaunchedEffect(Unit) {
        val t = session.token ?: return@LaunchedEffect
        try {
            // If getHome or listRoutes throws, the rest of the try block is skipped. Home, travel
            // mode and route stats can stay empty while the later loads still run.
            val me = lk.cambridgecouncil.marketer.data.Api.getHome(t)
            homeLabel.value = me.home?.label
            travelMode.value = me.travelMode
            // Distance covered this month = sum of this month's routes' GPS km.
            val today = java.time.LocalDate.now()
            // The range runs from the first of the month to today as ISO dates; for example, on
            // the 17th it asks for days 1 through 17.
            val done = lk.cambridgecouncil.marketer.data.Api.listRoutes(
                t, today.withDayOfMonth(1).toString(), today.toString()
            )
            routeCount.value = done.size
            // Routes with no gpsKm still count toward routeCount but add 0 km.
            trackedKm.value = done.sumOf { it.gpsKm ?: 0.0 }
        } catch (e: Exception) {
            // leave placeholders
        }
        // Rate card drives the estimate. If it loads, seed the avg-students
        // default too.
        runCatching { lk.cambridgecouncil.marketer.data.Api.getRateCard(t) }.getOrNull()?.let {
            rates.value = it
            // Only a positive recStudentsPer replaces the students-per-centre value.
            if (it.recStudentsPer > 0) studentsPerCentre.intValue = it.recStudentsPer
        }
        // Seed the estimator with what the marketer actually manages; students
        // per centre starts from the average they have on their centres.
        runCatching { lk.cambridgecouncil.marketer.data.Api.myCentres(t) }.getOrNull()?.let { cs ->
            centres.intValue = cs.size
            val totalStudents = cs.sumOf { it.studentCount }
            if (cs.isNotEmpty() && totalStudents > 0) {
                // This runs after the rate card, so the real average wins over the recommendation
                // whenever the centres have students. Integer division drops the remainder: 47
                // students over 3 centres gives 15.
                studentsPerCentre.intValue = (totalStudents / cs.size)
            }
        }
        // If this call fails, summary stays null.
        runCatching { lk.cambridgecouncil.marketer.data.Api.commissionSummary(t) }.getOrNull()
            ?.let { summary.value = it }
    }

    // Falls back from full name to username to a fixed label.
    val name = session.fullName ?: session.username ?: "Marketer"
    // Takes the first letter of up to two space-separated words, in upper case; "nimal perera
    // silva" becomes "NP".
    val initials = name.trim().split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().toString().uppercase() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        item { Spacer(Modifier.height(8.dp)) }

        // Header: avatar initials + name + the signed-in account.
        item { ProfileHeader(initials = initials, name = name, username = session.username) }

        // Details list — every value live from the API.
        item {
            ProfileDetails(home = homeLabel.value, travelMode = travelMode.value)
        }

        // Tracked numbers pulled from actions taken this month.
        item {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // When the total is 0 it shows a dash; for example, 12.345 km displays as "12.3
                // km".
                Stat(
                    if (trackedKm.value > 0) "%.1f km".format(trackedKm.value) else "—",
                    "Tracked (GPS)\nthis month",
                    modifier = Modifier.weight(1f),
                )
                Stat("${routeCount.value}", "Routes\ncompleted", modifier = Modifier.weight(1f))
            }
        }

        // Tappable — opens the table of centres this marketer manages.
        item {
            // It gets the state holders rather than their current values, so it reads the centre
            // count and summary once the loads finish.
            ProfileCentres(
                onMyCentres = onMyCentres,
                centres = centres,
                summary = summary,
            )
        }

        // Gets the estimator's state holders and this composition's coroutine scope, so its values
        // follow the seeding done in the effect above.
        item {
            with(ProfileScreenCommissionItem(session, scope, centres, studentsPerCentre, levelsPerYear,
                newCentresPerMonth, rates, summary, ratesSaving)) { invoke() }
        }

        // Sign out
        item {
            with(ProfileScreenSignOutItem(onSignOut)) { invoke() }
        }
    }
}

/**
 * One labelled value row with an orange icon and an optional trailing chevron. The optional
 * divider is inset 16dp to match the row's side padding.
 */
@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String, chevron: Boolean, divider: Boolean) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(icon, null, Modifier.size(20.dp), tint = Klc.orange)
            Column(Modifier.weight(1f)) {
                Text(label, color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins)
                Text(value, color = Klc.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
            }
            if (chevron) Icon(Icons.Filled.ChevronRight, null, tint = Color(0xFFC3BDA9), modifier = Modifier.size(18.dp))
        }
        if (divider) Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(Klc.track))
    }
}

/**
 * A card with a large value above a small label; the modifier is passed in so callers can give
 * each card an equal weight in a shared row.
 */
@Composable
internal fun Stat(value: String, label: String, modifier: Modifier) {
    AppCard(modifier = modifier, padding = 14) {
        Column {
            Display(value, 24)
            Text(label, color = Klc.textSoft, fontSize = 11.sp, fontFamily = Poppins)
        }
    }
}
