/*
 * Draws a full-width red banner, usable only inside a lazy list item, saying a route is in
 * progress and how many GPS-tracked kilometres it has, formatted by fmtKm. Tapping anywhere on the
 * banner passes the route's id to the caller's onOpenRoute callback.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lk.cambridgecouncil.marketer.data.RouteSummary

@Composable
fun LazyItemScope.RouteInProgressCard(inProgress: RouteSummary, onOpenRoute: (String) -> Unit) {
    // Modifier order matters: the outer padding leaves an 18dp margin outside the card, clip comes
    // before background so the red fill gets the rounded corners, and the inner padding comes
    // after clickable so the whole tinted area responds to taps.
    Row(
        modifier = Modifier
            .padding(horizontal = 18.dp, vertical = 0.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Klc.redLive)
            .clickable { onOpenRoute(inProgress.id) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // Both icons are decorative, so they have no content description and the text carries the
        // meaning.
        Icon(Icons.Rounded.LocationOn, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        // Weight 1f gives the text all width left after the icons, which keeps the chevron at the
        // right edge.
        Text(
            "Route in progress — ${fmtKm(inProgress.gpsKm)} tracked",
            modifier = Modifier.weight(1f),
            color = Color.White, fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = Poppins,
        )
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    }
}
