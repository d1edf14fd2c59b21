/*
 * Builds the marketer's centres screen, listing the centres they signed up with their size,
 * earnings and visit status. On first composition it fetches the centres list, a commission
 * summary and a commission statement with the session token, one call after another, and keeps
 * each result in remembered state. A lazy list then shows a header, an earnings item, optional
 * statement rows, three totals tiles, an error or empty-state card, one CentreCard per centre and
 * a closing tip. The summary, statement and showStatement holders go to MyCentresStatementItem as
 * MutableState objects. showStatement.value decides whether the statement rows are added to the
 * list.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.CommissionRow
import lk.cambridgecouncil.marketer.data.CommissionSummary
import lk.cambridgecouncil.marketer.data.MyCentre
import lk.cambridgecouncil.marketer.data.Session

/**
 * My Centres — the marketer's *relationships*: the centres they've brought in,
 * what each is worth, and whether it needs a visit.
 */
@Composable
fun MyCentresScreen(
    session: Session,
    onBack: () -> Unit,
    onPlanVisit: () -> Unit = {},
) {
    var centres by remember { mutableStateOf<List<MyCentre>>(emptyList()) }
    // Kept as MutableState holders rather than delegated vars, so the holders themselves can be
    // passed to MyCentresStatementItem below.
    val summary = remember { mutableStateOf<CommissionSummary?>(null) }
    val statement = remember { mutableStateOf<List<CommissionRow>>(emptyList()) }
    // Starts true so the empty-state card stays hidden until the fetch has finished or been
    // skipped.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val showStatement = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition; recompositions do not
    // refetch.
    LaunchedEffect(Unit) {
        // With no token nothing is fetched, loading is cleared, centres stays empty and error
        // stays null, so the empty-state card is shown.
        val token = session.token ?: run { loading = false; return@LaunchedEffect }
        // Each call is wrapped on its own, so one failure leaves that value at its default (empty
        // list or null) and does not stop the later calls; a failed centres list shows its message.
        // The calls run one after another, not in parallel.
        runCatching { Api.myCentres(token) }.onFailure { error = it.message ?: "Couldn't load your centres" }.getOrNull()?.let { centres = it }
        // A failed summary or statement call sets no error text, so it only shows as a missing
        // value or an empty statement.
        runCatching { Api.commissionSummary(token) }.getOrNull()?.let { summary.value = it }
        runCatching { Api.listCommission(token) }.getOrNull()?.let { statement.value = it }
        // Cleared only after all three calls have been tried, so the empty state waits for the
        // slowest of them.
        loading = false
    }

    // Totals are recomputed from the current list on each recomposition; for example, two centres
    // with 12 and 8 students, one flagged needsVisit, give 20 students and 1 needing a visit.
    val totalStudents = centres.sumOf { it.studentCount }
    val totalEarned = centres.sumOf { it.earnedTotal }
    val stale = centres.count { it.needsVisit }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        item {
            SubHeader("My centres", eyebrow = "From your sign-ups", onBack = onBack)
        }
        // Content is called with the MyCentresStatementItem object as its receiver, built from the
        // summed earnings and the three state holders.
        item { with(MyCentresStatementItem(totalEarned, summary, statement, showStatement)) { Content() } }
        if (showStatement.value) {
            // Statement rows are read by position from the current list; a missing student name,
            // centre name or accrual date shows as "—".
            items(statement.value.size) { i ->
                val row = statement.value[i]
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(row.studentName ?: "—", color = Klc.text, fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
                            Text("${row.centreName ?: "—"} · ${row.accruedAt ?: "—"}",
                                color = Klc.textSoft, fontSize = 10.sp, fontFamily = Poppins)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // The amount is formatted by money and prefixed with "CR.".
                            Text("CR. ${money(row.amount)}", color = Klc.text,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
                            SoftPill(row.status)
                        }
                    }
                }
            }
        }
        item {
            AppCard {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tile takes an equal third of the row through weight(1f).
                    StatTile(centres.size.toString(), "centres signed up", modifier = Modifier.weight(1f))
                    StatTile(totalStudents.toString(), "students total", modifier = Modifier.weight(1f))
                    StatTile(stale.toString(), "need a visit", modifier = Modifier.weight(1f))
                }
            }
        }

        // Shown only once loading has finished, so an in-flight or failed fetch is not mistaken for
        // having no centres.
        error?.let { item { Text(it, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins, modifier = Modifier.padding(horizontal = 18.dp)) } }
        if (!loading && error == null && centres.isEmpty()) {
            item {
                AppCard(
                    containerColor = Klc.lavenderSoft,
                    outline = androidx.compose.ui.graphics.Color(0xFFD9D2FF),
                ) {
                    Text("NO CENTRES YET", color = Klc.info, fontSize = 8.5.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, fontFamily = Poppins)
                    Spacer(Modifier.height(3.dp))
                    Text("Sign up your first centre.", color = Klc.text, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold, lineHeight = 15.sp, fontFamily = Poppins)
                    Spacer(Modifier.height(3.dp))
                    Text("A centre that joins through your club, or admin's invite, shows up here with its size and your earnings.",
                        color = Klc.textSoft, fontSize = 10.5.sp, lineHeight = 15.sp, fontFamily = Poppins)
                }
            }
        }

        // Every card gets the same onPlanVisit, which takes no argument, so the callback is not
        // told which centre was tapped.
        items(centres.size) { i ->
            CentreCard(centre = centres[i], onPlanVisit = onPlanVisit)
        }

        // The closing tip is added only when at least one centre is listed.
        if (centres.isNotEmpty()) {
            item {
                Text("Keep these ticking over — a regular visit is what keeps your numbers moving.",
                    color = Klc.textSoft, fontSize = 10.5.sp, lineHeight = 14.sp, fontFamily = Poppins)
            }
        }
    }
}

/**
 * Lays out one centre: name with a code and town line, a needs-visit pill when flagged, three stat
 * chips, and a last-visit line beside a plan-visit button.
 */
@Composable
private fun CentreCard(centre: MyCentre, onPlanVisit: () -> Unit, modifier: Modifier = Modifier) {
    AppCard(modifier = modifier.fillMaxWidth()) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Display(centre.centreName, size = 16)
                    // Null parts are dropped before joining: a code "C12" with no town gives
                    // "C12", and both null gives "—".
                    val sub = listOfNotNull(centre.centreCode, centre.town).joinToString(" · ").ifEmpty { "—" }
                    Text(sub, color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins)
                }
                if (centre.needsVisit) {
                    SoftPill("Needs a visit", Klc.warningSoft, Klc.warning)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatChip(centre.studentCount.toString(), "students", Modifier.weight(1f))
                StatChip(centre.activeEnrolments.toString(), "on a level", Modifier.weight(1f))
                StatChip(money(centre.earnedTotal), "earned", Modifier.weight(1f))
            }
            Spacer(Modifier.height(11.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // daysSinceVisit maps null to "Never visited", 0 to "Visited today", 1 to "Visited
                // yesterday", and any other value d, such as 5, to "Visited 5 days ago". The
                // warning colour follows needsVisit alone, not the day count.
                Text(
                    text = when (val d = centre.daysSinceVisit) {
                        null -> "Never visited"; 0 -> "Visited today"; 1 -> "Visited yesterday"
                        else -> "Visited $d days ago"
                    },
                    modifier = Modifier.weight(1f),
                    color = if (centre.needsVisit) Klc.warning else Klc.textSoft,
                    fontSize = 11.5.sp, fontFamily = Poppins,
                )
                // The fixed 130dp width keeps the button the same size, while the visit text takes
                // the remaining width through its weight.
                OutlineBtn("Plan a visit", onPlanVisit, Modifier.width(130.dp), Klc.orangeStrong)
            }
        }
    }
}

/**
 * Draws a rounded tinted tile with a value above a label. It is internal, so other files in the
 * module can use it. Its width comes from the caller's modifier, which is weight(1f) in
 * CentreCard.
 */
@Composable
internal fun StatChip(value: String, label: String, modifier: Modifier = Modifier) {
    // Modifier order matters here: clip comes before background so the fill is rounded, and
    // padding comes after so the spacing sits inside the tinted area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Klc.tile)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = Klc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fredoka)
        Text(label, color = Klc.textSoft, fontSize = 9.5.sp, fontFamily = Poppins)
    }
}

/**
 * Draws a totals tile as its own AppCard with padding 14, with a larger value than StatChip. It is
 * used only for the three summary figures on this screen.
 */
@Composable
private fun StatTile(value: String, label: String, modifier: Modifier = Modifier) {
    AppCard(modifier = modifier, padding = 14) {
        Column(horizontalAlignment = Alignment.Start) {
            Display(value, size = 24)
            Text(label, color = Klc.textSoft, fontSize = 11.sp, fontFamily = Poppins)
        }
    }
}
