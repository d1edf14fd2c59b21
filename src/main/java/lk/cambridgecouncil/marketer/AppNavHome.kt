/*
 * Shows the home screen and turns each of its four callbacks into a forward navigation. A route id
 * opens that route's detail destination, and the others open the fixed registrations, profile and
 * goals destinations.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.HomeScreen

internal class AppNavHome(private val session: Session, private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * Entry arguments are not read here.
     */
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        HomeScreen(
            session,
            onOpenRoute = { id -> nav.navigate("routes/$id") },
            onRegistrations = { nav.navigate("registrations") },
            onProfile = { nav.navigate("profile") },
            onOpenGoals = { nav.navigate("goals") })
}
