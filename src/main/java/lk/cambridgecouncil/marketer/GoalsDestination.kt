package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.GoalsScreen

@Composable
fun GoalsDestination(scope: AnimatedContentScope, entry: NavBackStackEntry, session: Session, nav: NavHostController) {
    // A null bundle yields -1; takeIf below hands any negative value to GoalsScreen as null,
    // keeping 0 valid.
    val v = entry.arguments?.getInt("v") ?: -1
    val c = entry.arguments?.getInt("c") ?: -1
    val s = entry.arguments?.getInt("s") ?: -1
    GoalsScreen(
        session, { nav.popBackStack() },
        v.takeIf { it >= 0 }, c.takeIf { it >= 0 }, s.takeIf { it >= 0 }
    )
}
