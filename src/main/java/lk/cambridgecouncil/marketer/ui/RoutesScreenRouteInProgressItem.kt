/*
 * Draws a tappable red banner as a lazy-list item, showing that a route is being tracked and how
 * far it has gone. Tapping anywhere on the banner passes the route's id to onOpen.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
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
fun LazyItemScope.RoutesScreenRouteInProgressItem(
    route: RouteSummary,
    km: Double,
    onOpen: (String) -> Unit,
) {
    // Modifier order matters: the outer padding insets the banner from the list edges, then clip
    // and background give the red fill its rounded corners, clickable covers only that clipped
    // area, and the last padding spaces the content inside the fill.
    Row(
        modifier = Modifier
            .padding(horizontal = 18.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Klc.redLive)
            .clickable { onOpen(route.id) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        // A fixed 20dp box centres the 9dp white dot, so the dot gets an icon-sized slot.
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(Color.White))
        }
        // km is shown to one decimal place, so 3.456 appears as 3.5. weight(1f) gives the text the
        // remaining width and pushes the chevron to the end.
        Text(
            "Route in progress — %.1f km tracked".format(km),
            color = Color.White,
            fontFamily = Poppins,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        Icon(Icons.Filled.ChevronRight, null, tint = Color.White, modifier = Modifier.size(18.dp))
    }
}
