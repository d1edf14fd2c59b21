package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.MyCentresScreen

internal class AppNavMyCentresDestination(
    private val session: Session,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops to whichever screen opened this one, unlike the tab screens. Planning a visit
        // goes through the route planner.
        MyCentresScreen(
            session = session,
            onBack = { nav.popBackStack() },
            onPlanVisit = { nav.navigate("routes/plan") },
        )
    }
}
