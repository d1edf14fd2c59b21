package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PatternItem
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import kotlinx.coroutines.launch
import kotlin.math.cos

private val PathGreen = Color(0xFF2D7A3E)
private val PathOrange = Color(0xFFFE8026)
private val GpsBlue = Color(0xFF1E88C4)

/**
 * Interactive map for a marketer's day.
 *
 * Route lines follow [road] (the road-snapped geometry) when supplied; otherwise they
 * connect the stops. The travelled (green) / remaining (orange) split follows the
 * marketer's position, or the last visited stop when there is none. If
 * [radiusCenter] and [radiusMeters] are given, a soft-orange geofence circle is drawn
 * too. A "recenter" button fits the route into view; a tracked-km pill sits top-left.
 */
@Composable
fun InteractiveRouteMap(
    stops: List<StopPin>,
    start: Pair<Double, Double>?,
    current: Pair<Double, Double>?,
    trackedKm: Double,
    plannedKm: Double?,
    modifier: Modifier = Modifier,
    road: List<Pair<Double, Double>>? = null,
    remainingDashed: Boolean = true,
    showChip: Boolean = true,
    // When false, skip the coloured route lines (keeps the geofence circle drawn).
    drawRoute: Boolean = true,
    // Optional geofence drawn as a soft-orange circle.
    radiusCenter: Pair<Double, Double>? = null,
    radiusMeters: Double? = null,
) {
    val planned = remember(road, start, stops) {
        // Road geometry is used only when it has at least two points. Otherwise the line runs from
        // the start (if any) through the stops in list order.
        if (road != null && road.size >= 2) road.map { LatLng(it.first, it.second) }
        else buildList {
            start?.let { add(LatLng(it.first, it.second)) }
            stops.forEach { add(LatLng(it.lat, it.lng)) }
        }
    }
    // Bounds to fit: the whole planned route plus where the marketer currently is.
    // When a geofence is shown, also include its edge so the whole circle fits.
    val all = remember(planned, current, radiusCenter, radiusMeters) {
        // The current position is added so the camera fits the marketer as well as the route.
        val pts = planned + listOfNotNull(current?.let { LatLng(it.first, it.second) })
        if (radiusCenter != null && radiusMeters != null) {
            // Metres per degree of latitude is about 111,320. A longitude degree shrinks by
            // cos(latitude), so dLng is wider away from the equator. For example, 500 m gives dLat
            // ≈ 0.00449°.
            val dLat = radiusMeters / 111_320.0
            val dLng = radiusMeters / (cos(Math.toRadians(radiusCenter.first)) * 111_320.0)
            // These are opposite corners of the circle's bounding box. Including both makes the
            // fitted bounds cover the whole ring.
            pts + listOf(
                LatLng(radiusCenter.first + dLat, radiusCenter.second + dLng),
                LatLng(radiusCenter.first - dLat, radiusCenter.second - dLng),
            )
        } else pts
    }
    // The centre is the plain mean of all coordinates, including the geofence corners.
    val centroid = remember(all) {
        // This fixed fallback centre is used only when there is nothing to fit.
        if (all.isEmpty()) LatLng(7.8731, 80.7718)
        else LatLng(all.map { it.latitude }.average(), all.map { it.longitude }.average())
    }

    // The initializer runs once, so centroid only sets the opening position. After load,
    // onMapLoaded replaces it with a non-animated fit.
    val camera = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(centroid, 13.5f)
    }
    val scope = rememberCoroutineScope()
    // With fewer than two points the bounds are null and fit() leaves the camera at its initial
    // centroid.
    val bounds = remember(all) {
        if (all.size < 2) null else LatLngBounds.builder().also { b -> all.forEach { b.include(it) } }.build()
    }
    fun fit(animate: Boolean) {
        val b = bounds ?: return
        // 130 is the padding in pixels around the bounds. runCatching swallows any failure from
        // moving the camera, so a recenter tap or the map-load fit never throws.
        if (animate) scope.launch { runCatching { camera.animate(CameraUpdateFactory.newLatLngBounds(b, 130)) } }
        else runCatching { camera.move(CameraUpdateFactory.newLatLngBounds(b, 130)) }
    }

    // Split the route at the point nearest the marketer: green (travelled) vs
    // orange (remaining). Uses the current position, else the last visited stop.
    val target = current?.let { LatLng(it.first, it.second) }
        ?: stops.lastOrNull { it.kind == "visited" }?.let { LatLng(it.lat, it.lng) }
    // With no target, or fewer than two planned points, split stays 0 and the whole route counts
    // as remaining.
    val split = if (target == null || planned.size < 2) 0 else nearestIndex(planned, target)
    // Both halves contain the split point, so the green and orange lines share a vertex and meet
    // without a gap. With 5 points and split 2, travelled is 0..2 and remaining is 2..4.
    val travelled = if (split >= 1) planned.subList(0, split + 1) else emptyList()
    // When split is the last index, remaining would be a single point, so it is dropped and the
    // whole route shows green.
    val remaining = if (planned.size - split >= 2) planned.subList(split, planned.size) else emptyList()

    Box(modifier.clip(RoundedCornerShape(18.dp))) {
        GoogleMap(
            modifier = Modifier.matchParentSize(),
            cameraPositionState = camera,
            properties = MapProperties(mapType = MapType.NORMAL),
            uiSettings = MapUiSettings(
                compassEnabled = false, mapToolbarEnabled = false,
                rotationGesturesEnabled = false, tiltGesturesEnabled = false,
                zoomControlsEnabled = false,
            ),
            onMapLoaded = { fit(false) },
        ) {
            // Geofence: soft orange fill + stroked ring.
            if (radiusCenter != null && radiusMeters != null) {
                Circle(
                    center = LatLng(radiusCenter.first, radiusCenter.second),
                    radius = radiusMeters,
                    fillColor = PathOrange.copy(alpha = 0.10f),
                    strokeColor = PathOrange,
                    strokeWidth = 4f,
                )
            }
            if (drawRoute && travelled.size >= 2) {
                Polyline(points = travelled, color = PathGreen, jointType = JointType.ROUND, width = 14f)
            }
            if (drawRoute && remaining.size >= 2) {
                Polyline(
                    points = remaining,
                    color = PathOrange,
                    jointType = JointType.ROUND,
                    width = 14f,
                    pattern = if (remainingDashed) listOf<PatternItem>(Dot(), Gap(18f)) else null,
                )
            }
            // Start marker (a small ring), not the start stop.
            if (start != null) {
                MarkerComposable(
                    "start",
                    state = rememberMarkerState(key = "start", position = LatLng(start.first, start.second)),
                    anchor = Offset(0.5f, 0.5f),
                ) {
                    StartDot()
                }
            }
            stops.forEach { s ->
                MarkerComposable(
                    s.seq, s.kind,
                    state = rememberMarkerState(key = "s${s.seq}", position = LatLng(s.lat, s.lng)),
                    anchor = Offset(0.5f, 1f),
                ) {
                    MapPin(kind = s.kind, seq = s.seq)
                }
            }
            current?.let {
                MarkerComposable(
                    "cur",
                    state = rememberUpdatedMarkerState(position = LatLng(it.first, it.second)),
                    anchor = Offset(0.5f, 0.5f),
                ) { GpsDot() }
            }
        }

        // Tracked-km pill, top-left.
        if (showChip) {
            Row(
                Modifier.align(Alignment.TopStart).padding(10.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(Color.White.copy(alpha = 0.94f))
                    .padding(horizontal = 11.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Values are shown to one decimal. String.format uses the default locale, so the
                // decimal separator can be a comma.
                Text(
                    text = if (plannedKm != null) "%.1f / %.1f km".format(trackedKm, plannedKm) else "%.1f km".format(trackedKm),
                    color = Klc.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins,
                )
            }
        }
        // Recenter button, bottom-right: fits the route into view.
        Box(
            Modifier.align(Alignment.BottomEnd).padding(10.dp)
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Color.White)
                .clickable { fit(true) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.MyLocation, contentDescription = "Recenter", tint = GpsBlue, modifier = Modifier.size(19.dp))
        }
    }
}

/** Index of the planned point nearest to [t] (used to split travelled/remaining). */
private fun nearestIndex(pts: List<LatLng>, t: LatLng): Int {
    // Squared difference in degrees is enough for comparing distances, so no square root is taken.
    // Longitude is not scaled by latitude, so "nearest" is approximate away from the equator.
    var best = 0
    var bestD = Double.MAX_VALUE
    pts.forEachIndexed { i, p ->
        val dLat = p.latitude - t.latitude
        val dLng = p.longitude - t.longitude
        val d = dLat * dLat + dLng * dLng
        // The strict less-than keeps the earliest index on ties. An empty list returns 0.
        if (d < bestD) { bestD = d; best = i }
    }
    return best
}

/**
 * A numbered map pin + its anchor tip (Compose-drawn):
 *  - "visited" → green circle w/ white number
 *  - "next" → orange circle + white number
 *  - "planned" → white circle + orange ring + orange number
 *  - anything else → white circle w/ white number
 */
@Composable
private fun MapPin(kind: String, seq: Int) {
    val fill = when (kind) {
        "visited" -> PathGreen
        "next" -> PathOrange
        else -> Color.White
    }
    val numColor = if (kind == "planned") PathOrange else Color.White
    Box(Modifier.size(width = 30.dp, height = 38.dp), contentAlignment = Alignment.TopCenter) {
        Canvas(Modifier.matchParentSize()) {
            // The circle radius is 44% of the pin width. cy = r + 2 leaves a 2px margin above the
            // circle.
            val r = this.size.width * 0.44f
            val cx = this.size.width / 2f
            val cy = r + 2f
            // Shadow + teardrop body.
            drawCircle(Color.Black.copy(alpha = 0.18f), radius = r, center = Offset(cx, cy + 2.5f))
            val tail = Path().apply {
                // The tail tip sits at the bottom centre, which is the point the marker anchor
                // (0.5, 1) places on the map coordinate.
                moveTo(cx, this@Canvas.size.height)
                lineTo(cx - 8.5f, cy + r * 0.45f)
                lineTo(cx + 8.5f, cy + r * 0.45f)
                close()
            }
            // The tail is painted before the body so the circle covers the join.
            drawPath(tail, fill)
            drawCircle(fill, radius = r, center = Offset(cx, cy))
            if (kind == "planned") {
                // The ring is stroked over the white fill only for planned pins.
                drawCircle(PathOrange, radius = r, center = Offset(cx, cy), style = Stroke(width = 2.5f))
            }
        }
        // The 4dp top padding keeps the number inside the circle part of the pin.
        Text(
            seq.toString(),
            color = numColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Fredoka,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** The live-GPS dot: solid blue + white ring + faint halo. */
@Composable
private fun GpsDot() {
    Canvas(Modifier.size(22.dp)) {
        val c = Offset(this.size.width / 2f, this.size.height / 2f)
        // A faint halo fills the full dot. The solid body is 32% of the width, and the white ring
        // is stroked on the body's edge.
        drawCircle(GpsBlue.copy(alpha = 0.25f), radius = this.size.width / 2f, center = c)
        drawCircle(GpsBlue, radius = this.size.width * 0.32f, center = c)
        drawCircle(Color.White, radius = this.size.width * 0.32f, center = c, style = Stroke(width = 3f))
    }
}

/** A small white dot with a grey ring marking the start point. */
@Composable
private fun StartDot() {
    Canvas(Modifier.size(16.dp)) {
        val c = Offset(this.size.width / 2f, this.size.height / 2f)
        drawCircle(Color.White, radius = this.size.width * 0.42f, center = c)
        drawCircle(Klc.textSoft, radius = this.size.width * 0.42f, center = c, style = Stroke(width = 3f))
    }
}
