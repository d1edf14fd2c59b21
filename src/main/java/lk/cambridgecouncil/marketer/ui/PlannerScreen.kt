/*
 * Shows one Monday-to-Sunday week of the signed-in user's visits, fetched from the Api for that
 * range and kept in screen state, with a day strip, a map of the chosen day's located stops and a
 * card per visit. Changing selectedDate moves monday only when the week changes, and that restarts
 * the load; picking a day inside the same week just refilters the list already held. Cards open
 * the maps app, the arrival checklist sheet or the registration flow. Partner-centre visits go
 * back to the caller through onStartPcVisit, while teacher visits go through a subjects dialog and
 * queueFromVisitSubjects. Closing the sheet or queuing a teacher reloads the week.
 */
package lk.cambridgecouncil.marketer.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.data.Visit
import lk.cambridgecouncil.marketer.tracking.TrackingRepository

/**
 * Weekly visit planner. The week runs from the Monday to the Sunday around
 * the selected date; each day lists its visits, and a planned visit without
 * a registration can start one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlannerScreen(
    session: Session,
    onBack: () -> Unit,
    onStartPcVisit: (targetName: String, contactPhone: String, visitId: String) -> Unit,
) {
    val token = session.token
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so stepping back value − 1 days
    // lands on the week's Monday. A Thursday (4) steps back 3 days, and a Monday steps back 0.
    val monday = selectedDate.minusDays((selectedDate.dayOfWeek.value - 1).toLong())
    val sunday = monday.plusDays(6)
    // Holds the monday of the latest composition, so a coroutine started by an older composition
    // can read which week is on screen now rather than the one it captured.
    val shownMonday by rememberUpdatedState(monday)
    // Holds the whole week, not just the selected day. The day list and the day-strip dots are
    // both derived from it on each composition.
    var visits by remember { mutableStateOf<List<Visit>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    /** Teacher visit shown in the queue dialog, if any. */
    var queueDialogVisit by remember { mutableStateOf<Visit?>(null) }

    // Uses the monday and sunday captured by the composition that defines it, so each call asks
    // for that week. With no token it returns before touching loading or error, and the previous
    // list stays in place.
    fun reload() {
        if (token == null) return
        loading = true
        error = null
        scope.launch {
            try {
                // Both ends of the week are sent as ISO yyyy-MM-dd strings from
                // LocalDate.toString.
                val list = Api.listVisits(token, monday.toString(), sunday.toString())
                // A week left while its request ran does not overwrite the week now shown.
                if (shownMonday == monday) visits = list
            } catch (e: Exception) {
                // The exception message, which may be null, becomes the error text shown under the
                // progress bar.
                error = e.message
            } finally {
                loading = false
            }
        }
    }
    // Keyed on monday, so it runs on first display and again whenever the chevrons move to another
    // week, but not when a different day of the same week is picked.
    LaunchedEffect(monday) { reload() }

    /** Visit whose arrival checklist sheet is open, if any. */
    var arrivalVisit by remember { mutableStateOf<Visit?>(null) }
    // Tracking repository handed to the arrival checklist.
    val tracking = remember { TrackingRepository(context) }

    // Builds a geo URI and hands it to whatever app handles ACTION_VIEW. With coordinates, the pin
    // goes there and is labelled with the encoded target name. Without them, the address is sent
    // as a search query, or the target name when the address is null.
    fun openInMaps(v: Visit) {
        val uri = if (v.lat != null && v.lng != null) {
            // geo:<lat>,<lng>?q=<lat>,<lng>(<label>)
            "geo:${v.lat},${v.lng}?q=${v.lat},${v.lng}(${Uri.encode(v.targetName)})"
        } else {
            "geo:0,0?q=${Uri.encode(v.address ?: v.targetName)}"
        }
        // startActivity throws when no activity resolves the intent, and that case is reported
        // through the screen's error text instead of crashing.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: Exception) {
            error = "No maps app installed."
        }
    }

    // Matches by string equality, so a visit appears on a day only when its visitDate is in the
    // same yyyy-MM-dd form that LocalDate.toString produces.
    val dayVisits = visits.filter { it.visitDate == selectedDate.toString() }
    // A set of the week's dates, used by the day strip to decide which days get a dot.
    val visitDatesThisWeek = visits.map { it.visitDate }.toSet()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Display(
            text = "My visits",
            size = 23,
            modifier = Modifier.padding(start = 2.dp, bottom = 12.dp),
        )

        // Week navigator: previous week, the week's date range, next week.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Moves seven days back to the same weekday. That changes monday and so triggers the
            // week reload; the next-week chip does the same forward.
            NavChip(Icons.Filled.ChevronLeft) { selectedDate = selectedDate.minusDays(7) }
            Display(
                text = "${monday.dayOfMonth} ${monday.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())} " +
                    "– ${sunday.dayOfMonth} ${sunday.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())}",
                size = 15,
            )
            NavChip(Icons.Filled.ChevronRight) { selectedDate = selectedDate.plusDays(7) }
        }
        Spacer(Modifier.height(12.dp))

        // Day strip
        AppCard(Modifier.fillMaxWidth(), padding = 6) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Seven equal-width cells, Monday first. Tapping a cell selects its date without
                // changing the week, so no request is made.
                for (i in 0..6) {
                    val day = monday.plusDays(i.toLong())
                    val isSel = day == selectedDate
                    val hasVisits = day.toString() in visitDatesThisWeek
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                            .background(if (isSel) Klc.orange else Color.Transparent)
                            .clickable { selectedDate = day }
                            .padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // take(3) caps the locale's short day name at three characters.
                        Text(
                            day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).take(3),
                            fontFamily = Poppins, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
                            color = if (isSel) Color.White else Klc.textSoft,
                        )
                        Text(
                            "${day.dayOfMonth}",
                            fontFamily = Fredoka, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            color = if (isSel) Color.White else Klc.text,
                        )
                        // Dot ONLY when the day has a visit — no visit,
                        // no marker.
                        Box(
                            Modifier.padding(top = 3.dp).size(4.dp).clip(CircleShape)
                                .background(
                                    when {
                                        // On the selected cell the dot is white so it stays
                                        // visible against the orange background.
                                        hasVisits && isSel -> Color.White
                                        hasVisits -> Klc.orange
                                        else -> Color.Transparent
                                    }
                                ),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(13.dp))

        // Shown while loading is true. The empty-day message further down is held back for the
        // same time.
        if (loading) LinearProgressIndicator(
            Modifier.fillMaxWidth(), color = Klc.orange, trackColor = Klc.track,
        )
        error?.let { Text(it, color = Klc.danger, fontFamily = Poppins, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 6.dp)) }

        // Mini map of the day's visits that carry coordinates.
        val geoVisits = dayVisits.filter { it.lat != null && it.lng != null }
        // The map block is left out entirely when no visit on the day has both coordinates, so no
        // empty map is drawn.
        if (geoVisits.isNotEmpty()) {
            // Pins are numbered from 1 in dayVisits order, counting only located visits. A visit
            // whose status is VISITED gets the visited style, and every other status gets the next
            // style. The !! holds because geoVisits kept only visits with both lat and lng.
            InteractiveRouteMap(
                stops = geoVisits.mapIndexed { i, v ->
                    StopPin(i + 1, v.lat!!, v.lng!!, if (v.status == "VISITED") "visited" else "next")
                },
                null, null, 0.0, null,
                modifier = Modifier.fillMaxWidth().height(160.dp)
                    .border(1.dp, Klc.border, RoundedCornerShape(18.dp)),
            )
            Spacer(Modifier.height(13.dp))
        }

        // Day list
        Kicker(
            text = "${selectedDate.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())} " +
                "${selectedDate.dayOfMonth} ${selectedDate.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())} " +
                "· ${dayVisits.size} visit${if (dayVisits.size == 1) "" else "s"}",
            modifier = Modifier.padding(start = 2.dp, bottom = 10.dp),
        )
        // The header above pluralises by count: 1 gives "1 visit", while 0 or 2 give "0 visits" or
        // "2 visits". The empty message is suppressed while loading so it does not flash before
        // the week arrives.
        if (dayVisits.isEmpty() && !loading) {
            Text(
                "No visits on this day.",
                color = Klc.textSoft,
                fontFamily = Poppins,
                fontSize = 13.sp,
            )
        }
        // One card per visit of the selected day, in the order the Api returned them.
        for (v in dayVisits) {
            AppCard(Modifier.fillMaxWidth().padding(bottom = 11.dp), padding = 15) {
                Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Display(v.targetName, size = 15, modifier = Modifier.weight(1f))
                        StatusPill(v.status)
                    }
                    Spacer(Modifier.height(5.dp))
                    // listOfNotNull drops a missing phone or address, so a teacher with only an
                    // address reads "Teacher · <address>". Any targetType other than PC is
                    // labelled Teacher.
                    val sub = listOfNotNull(
                        if (v.targetType == "PC") "Partner centre" else "Teacher",
                        v.contactPhone,
                        v.address,
                    ).joinToString(" · ")
                    Text(sub, color = Klc.textSoft, fontFamily = Poppins, fontSize = 12.sp)
                    v.notes?.let {
                        Text(it, color = Klc.textSoft, fontFamily = Poppins, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    // Row 1 — Maps (always) + Arrived (until the visit is marked visited).
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
                        // Maps is offered on every card. openInMaps falls back to an address
                        // search when there are no coordinates.
                        OutlineBtn(text = "Maps", onClick = { openInMaps(v) }, modifier = Modifier.weight(1f)) {
                            Icon(Icons.Filled.Map, null, Modifier.size(18.dp))
                        }
                        // Once status is VISITED, the Arrived button is replaced by a weighted
                        // spacer so Maps keeps half the row width.
                        if (v.status != "VISITED") {
                            GreenButton(
                                text = "Arrived",
                                onClick = { arrivalVisit = v },
                                modifier = Modifier.weight(1f),
                                height = 44,
                            ) {
                                Icon(Icons.Filled.Check, null, Modifier.size(18.dp))
                            }
                        } else {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                    // Row 2 — only on PLANNED visits with no registration yet.
                    if (v.status == "PLANNED" && v.registrationId == null) {
                        Spacer(Modifier.height(11.dp))
                        // PC targets leave this screen through onStartPcVisit, with an empty phone
                        // when contactPhone is null. Any other target type opens the subjects
                        // dialog instead.
                        DeepButton(
                            text = "Start registration",
                            onClick = {
                                if (v.targetType == "PC") {
                                    onStartPcVisit(v.targetName, v.contactPhone ?: "", v.id)
                                } else {
                                    queueDialogVisit = v
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            height = 46,
                        )
                    }
                }
            }
        }
    }

    // Arrival checklist for the visit marked as arrived.
    arrivalVisit?.let { av ->
        ModalBottomSheet(
            onDismissRequest = { arrivalVisit = null; reload() },
            containerColor = Klc.bg,
        ) {
            // canRegister is true only while the visit has no registration. Starting registration
            // from the sheet closes it first, then follows the same PC-or-dialog split as the card
            // button. Both onDone and dismissing the sheet reload the week, so status changes made
            // in the checklist show on the cards.
            ArrivalChecklistSheet(
                session = session,
                visitId = av.id,
                stopName = av.targetName,
                address = av.address,
                canRegister = av.registrationId == null,
                initialArrivedAt = null,
                initialVisitStatus = av.status,
                repo = tracking,
                onNavigate = { openInMaps(av) },
                onStartRegistration = {
                    arrivalVisit = null
                    if (av.targetType == "PC") onStartPcVisit(av.targetName, av.contactPhone ?: "", av.id) else queueDialogVisit = av
                },
                onDone = { arrivalVisit = null; reload() },
            )
        }
    }

    // Ask for the teacher's subjects before queuing a registration for this visit.
    queueDialogVisit?.let { v ->
        QueueFromVisitDialog(
            visit = v,
            onDismiss = { queueDialogVisit = null },
            onConfirm = { subjects ->
                if (token != null) {
                    // With a null token, Start does nothing and the dialog stays open. The
                    // coroutine runs in the screen's scope rather than the dialog's, so closing
                    // the dialog does not cancel it.
                    scope.launch {
                        queueFromVisitSubjects(
                            token, v, subjects,
                            onClose = { queueDialogVisit = null },
                            onError = { error = it },
                            loading = { loading = it },
                            reloadFn = { reload() },
                        )
                    }
                }
            },
        )
    }
}

/**
 * Queues a registration for the visit's target with the entered subjects and links it through
 * visitId. The caller's state changes only through the lambdas; this function keeps none of its
 * own. The week reloads only after the Api call succeeds, and on failure the message goes to
 * onError. The finally block clears loading and closes the dialog in both cases, so a failed
 * attempt has to be started again from the card.
 */
private suspend fun queueFromVisitSubjects(
    token: String,
    visit: Visit,
    subjects: String,
    onClose: () -> Unit,
    onError: (String?) -> Unit,
    loading: (Boolean) -> Unit,
    reloadFn: () -> Unit,
) {
    loading(true); onError(null)
    try {
        Api.queuePt(token, visit.targetName, visit.contactPhone, subjects, visitId = visit.id)
        reloadFn()
    } catch (e: Exception) {
        onError(e.message)
    } finally {
        loading(false)
        onClose()
    }
}

/**
 * A 36 dp square tap target with rounded corners, used for the previous-week and next-week arrows.
 */
@Composable
private fun NavChip(icon: ImageVector, onClick: () -> Unit) {
    Box(
        Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(Klc.card)
            .border(1.dp, Klc.border, RoundedCornerShape(11.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(20.dp), tint = Klc.orange) }
}

@Composable
private fun QueueFromVisitDialog(
    visit: Visit,
    onDismiss: () -> Unit,
    onConfirm: (subjects: String) -> Unit,
) {
    // Remembered inside the dialog, so the field starts empty each time queueDialogVisit is set
    // again after being cleared.
    var subjects by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Display("Start registration", size = 16) },
        text = {
            Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(visit.targetName, color = Klc.text, fontFamily = Poppins, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                // Single-line input. Its text is trimmed when Start is pressed, and an empty
                // result is still passed on.
                OutlinedTextField(
                    value = subjects,
                    onValueChange = { subjects = it },
                    label = { Text("Subjects taught", fontFamily = Poppins) },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(subjects.trim()) }) {
                Text("Start", fontFamily = Poppins, color = Klc.orange, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", fontFamily = Poppins, color = Klc.textSoft)
            }
        },
        containerColor = Klc.card,
    )
}

// ---- Mini map ------------------------------------------------------------

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun VisitsMap(points: List<Pair<Double, Double>>, modifier: Modifier = Modifier) {
    // The HTML is rebuilt only when the points list changes, but the update block below still
    // reloads it into the WebView each time update runs.
    val html = remember(points) { leafletHtml(points) }
    // loadDataWithBaseURL with the android_asset base lets the page's relative leaflet.css and
    // leaflet.js links resolve to files in the app's assets.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // Leaflet draws the map with JavaScript, so scripts must be on for the page to
                // render.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // With a WebViewClient set, page navigations load inside this view rather than
                // being handed to another app.
                webViewClient = WebViewClient()
            }
        },
        modifier = modifier,
        update = {
            it.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        },
    )
}

/**
 * Each point becomes a [lat,lng] JavaScript array, so (6.9, 79.8) is written as [6.9,79.8], and
 * the arrays are joined into pts. The script adds a white-ringed circle marker per point. It
 * centres at zoom 14 on a single point, fits all points with 30 px padding when there are several,
 * and otherwise uses the fixed default view.
 */
private fun leafletHtml(points: List<Pair<Double, Double>>): String {
    val pointsJs = points.joinToString(",") { "[${it.first},${it.second}]" }
    // Falls back to a Sri Lanka-wide view when there are no points.
    return """
        <!DOCTYPE html><html><head>
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
        <link rel="stylesheet" href="leaflet.css"/>
        <style>html,body,#map{height:100%;margin:0;background:#e8e8e8}</style></head>
        <body><div id="map"></div>
        <script src="leaflet.js"></script>
        <script>
          var pts=[$pointsJs];
          var map=L.map('map',{zoomControl:false,attributionControl:false});
          L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19}).addTo(map);
          pts.forEach(function(p){L.circleMarker(p,{radius:8,color:'#ffffff',weight:2,fillColor:'#F7501A',fillOpacity:1}).addTo(map);});
          if(pts.length===1){map.setView(pts[0],14);}else if(pts.length>1){map.fitBounds(pts,{padding:[30,30]});}else{map.setView([7.8731,80.7718],7);}
        </script></body></html>
    """.trimIndent()
}
