/*
 * Renders a monthly stats block inside a lazy list item: a heading above one row of three
 * equal-width stats. It reads both state holders during composition, so the block recomposes
 * whenever either value changes.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.ProfileStatsItem(routeCount: MutableState<Int>, trackedKm: MutableState<Double>) {
    Column(modifier = Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Kicker("This month", Modifier.padding(start = 2.dp, bottom = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
            // Each Stat gets weight 1f, so the row's width, after two 11dp gaps, splits into three
            // equal parts.
            Stat(value = routeCount.value.toString(), label = "Routes", modifier = Modifier.weight(1f))
            // The "%.0f" format rounds to a whole number, so 12.6 km shows as 13.
            Stat(value = "%.0f".format(trackedKm.value), label = "km tracked", modifier = Modifier.weight(1f))
            Stat(value = "\u2014", label = "Sign-ups", modifier = Modifier.weight(1f))
        }
    }
}
