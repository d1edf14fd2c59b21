/*
 * Shows the planner screen: back goes to the home tab, and starting a visit opens the "new" route
 * with name, phone and visit id as query parameters.
 */
package lk.cambridgecouncil.marketer

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.NavTab
import lk.cambridgecouncil.marketer.ui.PlannerScreen

internal class AppNavPlannerDestination(
    private val session: Session,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each value goes through Uri.encode, so a name such as "A&B" stays one parameter instead
        // of splitting the query.
        PlannerScreen(
            session = session,
            onBack = { nav.toTab(NavTab.HOME) },
            onStartPcVisit = { name, phone, visitId ->
                nav.navigate("new?name=" + Uri.encode(name) + "&phone=" + Uri.encode(phone) + "&visitId=" + Uri.encode(visitId))
            },
        )
    }
}
