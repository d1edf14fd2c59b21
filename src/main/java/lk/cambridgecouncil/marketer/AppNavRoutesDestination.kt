package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.NavTab
import lk.cambridgecouncil.marketer.ui.RoutesScreen

/**
 * Back goes to the home tab through toTab rather than popBackStack. Opening a route goes to that
 * route's own destination, e.g. routeId 7 gives "routes/7".
 */
internal class AppNavRoutesDestination(
    private val session: Session,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        RoutesScreen(
            session = session,
            onBack = { nav.toTab(NavTab.HOME) },
            onPlan = { nav.navigate("routes/plan") },
            onOpen = { routeId -> nav.navigate("routes/$routeId") },
        )
    }
}
