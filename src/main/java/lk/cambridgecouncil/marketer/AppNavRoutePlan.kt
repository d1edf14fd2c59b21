/*
 * Shows the route-plan screen, where choosing a route opens its detail and the queue action opens
 * the ptqueue destination.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.RoutePlanScreen

internal class AppNavRoutePlan(private val session: Session, private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * Selecting a route first pops everything above the routes destination and then pushes
     * routes/id, so back from the detail returns to routes.
     */
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        RoutePlanScreen(
            session,
            onBack = { nav.popBackStack() },
            onSelect = { id -> nav.navigate("routes/$id") { popUpTo("routes") } },
            onQueue = { nav.navigate("ptqueue") })
}
