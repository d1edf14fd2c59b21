/*
 * Draws one bar item per NavTab, highlights the one equal to tab and reports taps through
 * onSelect; the caller owns the selection, so the highlight moves only when a new tab is passed
 * in.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's tabs, in bar order. */
enum class NavTab(val label: String, val icon: ImageVector) {
    HOME("Home", Icons.Filled.Home),
    ROUTES("Routes", Icons.Filled.Route),
    PLANNER("Planner", Icons.Filled.CalendarMonth),
    PROFILE("Profile", Icons.Filled.Person),
}

@Composable
fun BottomNav(tab: NavTab, onSelect: (NavTab) -> Unit) {
    NavigationBar(containerColor = Klc.card) {
        // entries follows declaration order, so reordering the enum reorders the bar.
        NavTab.entries.forEach { t ->
            NavigationBarItem(
                selected = t == tab,
                onClick = { onSelect(t) },
                icon = { Icon(t.icon, contentDescription = null) },
                label = { Text(t.label) },
            )
        }
    }
}
