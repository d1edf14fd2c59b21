/*
 * Lets a signed-in user build a route in stages, each resting on the one before: load the stored
 * home, fetch suggested places for an area, toggle picks, ask the server to order them into a
 * planned trip, then save that trip for a date and pass the new id to onSelect. Every server call
 * goes through the local call helper, which shares one busy flag and one error slot. A new
 * suggestion result or any change to the picks clears the plan, so the save section only appears
 * for a plan built from the current picks. The travel mode is replaced by the home's or plan's
 * travelMode whenever the server sends one.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.HomeResult
import lk.cambridgecouncil.marketer.data.PlaceSuggestion
import lk.cambridgecouncil.marketer.data.PlanResult
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.data.SuggestResult
import lk.cambridgecouncil.marketer.data.toStop

/**
 * Plan a new route: suggest places for an area, pick stops, plan the trip from the stored home
 * (or another start), then save it for a date and open it through [onSelect].
 */
@Composable
fun RoutePlanScreen(session: Session, onBack: () -> Unit, onSelect: (String) -> Unit, onQueue: () -> Unit) {
    // Coroutines launched by call live in this scope, which is tied to the screen's place in the
    // composition.
    val scope = rememberCoroutineScope()
    val token = session.token
    // busy and error are shared by every call below, so a newer call's message replaces an older
    // one.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var home by remember { mutableStateOf<HomeResult?>(null) }
    var editHome by remember { mutableStateOf(false) }
    var homeLat by remember { mutableStateOf("") }
    var homeLng by remember { mutableStateOf("") }
    var homeLabel by remember { mutableStateOf("") }
    var area by remember { mutableStateOf("") }
    // Kept as text; Suggest falls back to 5.0 when it does not parse, e.g. "abc" is sent as 5.0.
    var radius by remember { mutableStateOf("5") }
    // Either "PC" or "PT", set by the Centres and Teachers choices.
    var type by remember { mutableStateOf("PC") }
    var result by remember { mutableStateOf<SuggestResult?>(null) }
    // Picks are kept in tap order; Save route reorders them to the planned order.
    var picked by remember { mutableStateOf<List<PlaceSuggestion>>(emptyList()) }
    // While true, the start fields are ignored and null is sent for the start point and label.
    var fromHome by remember { mutableStateOf(true) }
    var startLat by remember { mutableStateOf("") }
    var startLng by remember { mutableStateOf("") }
    var startLabel by remember { mutableStateOf("") }
    var plan by remember { mutableStateOf<PlanResult?>(null) }
    // LocalDate.toString gives the yyyy-mm-dd form the date field asks for; the text is trimmed on
    // save but not checked here.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    // Defaults to taxi until the home or a plan reports a travelMode.
    var mode by remember { mutableStateOf("TAXI") }
    var fare by remember { mutableStateOf("") }
    var fareNotes by remember { mutableStateOf("") }

    // Runs the call with the progress bar shown; a failure's message is shown under the header.
    fun call(block: suspend (String) -> Unit) {
        // With no token nothing is launched, so busy stays false and no message appears.
        val t = token ?: return
        // Set before launching so the progress bar shows and any old message disappears at once.
        busy = true
        error = null
        scope.launch {
            // A failure's message becomes the error; a message of null shows nothing. The finally
            // block clears busy whichever way the block ends.
            try { block(t) } catch (e: Exception) { error = e.message } finally { busy = false }
        }
    }
    // Keyed on Unit, so the home is loaded once when the screen first appears.
    LaunchedEffect(Unit) {
        call { t -> home = Api.getHome(t).also { h -> h.travelMode?.let { mode = it } } }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SubHeader("Plan a route", eyebrow = "New route", onBack = onBack)
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlineBtn("PT queue", onQueue)
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Klc.orange, trackColor = Klc.track)
            error?.let { Text(it, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins) }

            // Home: where trips start unless another start is given.
            AppCard(Modifier.fillMaxWidth(), padding = 14) {
                Kicker("HOME")
                // Null when the server has no home stored.
                val h = home?.home
                // The label is preferred; without one the coordinates show to five places, e.g.
                // 1.5 and 2.25 become "1.50000, 2.25000".
                Text(
                    if (h == null) "No home set" else (h.label ?: "%.5f, %.5f".format(h.lat, h.lng)),
                    color = Klc.text, fontSize = 14.sp, fontFamily = Poppins, fontWeight = FontWeight.SemiBold,
                )
                // The fields are filled from the stored home, else from the current suggestion
                // centre, else left empty.
                if (!editHome) OutlineBtn("Set home", {
                    editHome = true
                    homeLat = h?.lat?.toString() ?: result?.centerLat?.toString() ?: ""
                    homeLng = h?.lng?.toString() ?: result?.centerLng?.toString() ?: ""
                    homeLabel = h?.label ?: ""
                }, Modifier.padding(top = 8.dp))
                else {
                    PointFields(homeLat, { homeLat = it }, homeLng, { homeLng = it }, homeLabel, { homeLabel = it })
                    DeepButton("Save home", {
                        // A latitude or longitude that does not parse makes Save home do nothing,
                        // with no message.
                        val la = homeLat.toDoubleOrNull() ?: return@DeepButton
                        val lo = homeLng.toDoubleOrNull() ?: return@DeepButton
                        call { t ->
                            home = Api.setHome(t, la, lo, homeLabel.ifBlank { null })
                            // The editor closes only after setHome returns; on failure it stays
                            // open with the error shown.
                            editHome = false
                        }
                    }, Modifier.padding(top = 8.dp), height = 44)
                }
            }

            // Area, radius and type → suggested places.
            OutlinedTextField(area, { area = it }, Modifier.fillMaxWidth(), label = { Text("Area") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(radius, { radius = it }, Modifier.weight(1f), label = { Text("Radius km") }, singleLine = true)
                Choice("Centres", type == "PC") { type = "PC" }
                Choice("Teachers", type == "PT") { type = "PT" }
            }
            // Suggest sends the trimmed area, the parsed radius and the type.
            DeepButton("Suggest", {
                call { t ->
                    val r = Api.suggestPlaces(t, area.trim(), radius.toDoubleOrNull() ?: 5.0, type, null)
                    result = r
                    // A new result drops the old picks and plan, since those may not be among the
                    // new candidates.
                    picked = emptyList()
                    plan = null
                    // Runs inside call after the error was cleared, so an unavailable result shows
                    // the server's reason or the default text.
                    if (!r.available) error = r.reason ?: "No places for this area."
                }
            }, Modifier.fillMaxWidth(), enabled = area.isNotBlank() && !busy)

            // Local copies of result and plan let the null checks below smart-cast the centre and
            // the plan.
            val r = result
            // The picking and planning section only appears for an available result that has a
            // centre.
            if (r != null && r.available && r.centerLat != null && r.centerLng != null) {
                // Suggestions come first, then nearby places converted with toStop; the numbers on
                // the cards run across both lists.
                val candidates = r.suggestions + r.nearby.map { it.toStop() }
                val p = plan
                // Before planning the pins are the candidates (picked ones filled); after, the
                // planned stops in order along the decoded road. Keyed so the pins are placed anew.
                key(r, p) { InteractiveRouteMap(
                    stops = p?.orderedStops?.map { StopPin(it.seq, it.lat, it.lng, "planned") }
                        ?: candidates.mapIndexed { i, c -> StopPin(i + 1, c.lat, c.lng, if (c in picked) "next" else "planned") },
                    start = p?.start?.let { it.lat to it.lng },
                    current = null, trackedKm = 0.0, plannedKm = p?.plannedKm,
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                    road = p?.polyline?.let { decodePolyline(it) },
                    showChip = p != null, drawRoute = p != null,
                    radiusCenter = r.centerLat to r.centerLng,
                    radiusMeters = r.radiusUsedKm * 1000,
                ) }
                r.centerAddress?.let { Text(it, color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins) }
                // The count reflects the current picks and updates as cards are toggled.
                Kicker("SUGGESTED PLACES · ${picked.size} PICKED")
                // A card counts as picked when an equal entry is in picked; tapping removes it if
                // present, else appends it.
                candidates.forEachIndexed { i, c ->
                    val on = c in picked
                    // Any toggle clears the plan, which hides the save section until Plan trip is
                    // run again.
                    AppCard(Modifier.fillMaxWidth(), onClick = {
                        picked = if (on) picked - c else picked + c
                        plan = null
                    }, padding = 12, outline = if (on) Klc.orange else Klc.border) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                CardText("${i + 1}. ${c.stopName}", size = 14, weight = FontWeight.Bold)
                                // Parts that are null are skipped; the distance always shows with
                                // one decimal, e.g. 2.34 reads "2.3 km".
                                Text(
                                    listOfNotNull(c.category, "%.1f km".format(c.distanceKm), c.nearPt?.let { "near ${it.name}" }, c.address)
                                        .joinToString(" · "),
                                    color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins,
                                )
                                c.rationale?.let { Text(it, color = Klc.textFaint, fontSize = 11.sp, fontFamily = Poppins) }
                            }
                            if (on) SolidPill("Picked", Klc.orange)
                        }
                    }
                }
                // Existing teachers near the area are only listed, never offered as picks.
                r.existingPts.forEach { Text("PT ${it.name} · %.1f km".format(it.distanceKm), color = Klc.info, fontSize = 12.sp, fontFamily = Poppins) }
                // Places the server left out are listed with its reason and cannot be picked.
                r.excluded.forEach { Text("Left out: ${it.stopName} — ${it.reason}", color = Klc.textFaint, fontSize = 12.sp, fontFamily = Poppins) }

                // Start: the stored home or another point.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching back and forth keeps whatever was typed in the start fields.
                    Choice("From home", fromHome) { fromHome = true }
                    Choice("Other start", !fromHome) { fromHome = false }
                }
                // These fields only appear for another start; their values are parsed only when
                // Plan trip or Save route runs.
                if (!fromHome) PointFields(startLat, { startLat = it }, startLng, { startLng = it }, startLabel, { startLabel = it })
                // Picks go in tap order with the result's centre and radius; a start coordinate
                // that does not parse is sent as null, and the start label is sent even when
                // blank.
                DeepButton("Plan trip", {
                    call { t ->
                        plan = Api.planRoute(
                            t, r.centerLat, r.centerLng, r.radiusUsedKm, picked,
                            if (fromHome) null else startLat.toDoubleOrNull(),
                            if (fromHome) null else startLng.toDoubleOrNull(),
                            if (fromHome) null else startLabel,
                        ).also { pr -> pr.travelMode?.let { mode = it } }
                    }
                }, Modifier.fillMaxWidth(), enabled = picked.isNotEmpty() && !busy)

                // Only shown for a plan made from the current result and picks, since either
                // change clears it.
                if (p != null) {
                    AppCard(Modifier.fillMaxWidth(), padding = 14) {
                        Kicker("PLANNED TRIP")
                        // A missing distance or time shows as a dash, e.g. 12.34 km with no
                        // minutes reads "12.3 km · — min".
                        Display(
                            "${p.plannedKm?.let { "%.1f km".format(it) } ?: "— km"} · ${p.plannedDurationMin?.let { "$it min" } ?: "— min"}",
                            size = 20, color = Klc.orange,
                        )
                        // The leg from the start to the first stop appears only when the server
                        // sends it.
                        p.homeLegKm?.let { Text("Start → first stop: %.1f km".format(it), color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins) }
                        p.orderedStops.forEach { s ->
                            Row(Modifier.padding(top = 6.dp)) {
                                Text("${s.seq}) ${s.stopName}", Modifier.weight(1f), color = Klc.text, fontSize = 13.sp, fontFamily = Poppins)
                                // Leg distance and time are joined; the line is empty when both
                                // are missing.
                                Text(
                                    listOfNotNull(s.legKm?.let { "%.1f km".format(it) }, s.legDurationMin?.let { "$it min" }).joinToString(" · "),
                                    color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins,
                                )
                            }
                        }
                    }

                    // Save for a date with a travel mode and fare.
                    OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text("Route date (yyyy-mm-dd)") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Choice(modeLabel("OWN_VEHICLE"), mode == "OWN_VEHICLE") { mode = "OWN_VEHICLE" }
                        // Any mode other than OWN_VEHICLE highlights taxi, though an unknown
                        // server mode is kept and saved unless this choice is tapped.
                        Choice(modeLabel("TAXI"), mode != "OWN_VEHICLE") { mode = "TAXI" }
                    }
                    OutlinedTextField(fare, { fare = it }, Modifier.fillMaxWidth(), label = { Text("Fare (optional)") }, singleLine = true)
                    OutlinedTextField(fareNotes, { fareNotes = it }, Modifier.fillMaxWidth(), label = { Text("Fare notes (optional)") }, singleLine = true)
                    // Save route is enabled whenever nothing is running; the plan and picks it
                    // uses are those of this composition.
                    DeepButton("Save route", {
                        // Stops go in the planned order; each planned stop is matched back to its pick.
                        val ordered = p.orderedStops.mapNotNull { s -> picked.firstOrNull { it.stopName == s.stopName && it.placeId == s.placeId } }
                        // A fare that does not parse is sent as null and blank notes as null; the
                        // start point follows the same rules as Plan trip.
                        call { t ->
                            val saved = Api.saveRoute(
                                t, date.trim(), area.trim(), r.centerLat, r.centerLng, r.radiusUsedKm, mode,
                                fare.toDoubleOrNull(), fareNotes.ifBlank { null }, ordered,
                                if (fromHome) null else startLat.toDoubleOrNull(),
                                if (fromHome) null else startLng.toDoubleOrNull(),
                                if (fromHome) null else startLabel,
                            )
                            // Runs only when saveRoute returns, so a failed save leaves the user
                            // on this screen with the error shown.
                            onSelect(saved.id)
                        }
                    }, Modifier.fillMaxWidth(), enabled = !busy)
                }
            }
        }
    }
}

/** A pill that reads as chosen (solid orange) or not (soft). */
@Composable
private fun Choice(text: String, on: Boolean, onClick: () -> Unit) {
    // The whole pill is the click target; no state is held here, the caller owns it.
    Box(Modifier.clickable(onClick = onClick)) { if (on) SolidPill(text, Klc.orange) else SoftPill(text) }
}

/** Latitude, longitude and label fields of a point (home or start). */
@Composable
private fun PointFields(
    lat: String, onLat: (String) -> Unit, lng: String, onLng: (String) -> Unit, label: String, onLabel: (String) -> Unit,
) {
    // Emits a row, a spacer and a field straight into the caller's layout, so it stacks inside the
    // caller's column; parsing is left to the caller.
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(lat, onLat, Modifier.weight(1f), label = { Text("Latitude") }, singleLine = true)
        OutlinedTextField(lng, onLng, Modifier.weight(1f), label = { Text("Longitude") }, singleLine = true)
    }
    Spacer(Modifier.height(6.dp))
    OutlinedTextField(label, onLabel, Modifier.fillMaxWidth(), label = { Text("Label (optional)") }, singleLine = true)
}
