/*
 * Reads the v, c and s integer arguments from the back-stack entry and passes them to GoalsScreen,
 * along with the session and a callback that pops back.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.GoalsScreen

@Composable
fun GoalsDestination(scope: AnimatedContentScope, entry: NavBackStackEntry, session: Session, nav: NavHostController) {
    // -1 applies only when the entry has no arguments bundle, and takeIf turns it into null. A
    // bundle missing the key gives 0, which takeIf keeps.
    val visited = entry.arguments?.getInt("v") ?: -1
    val captured = entry.arguments?.getInt("c") ?: -1
    val studentsPer = entry.arguments?.getInt("s") ?: -1
    GoalsScreen(
        session, { nav.popBackStack() },
        visited.takeIf { it >= 0 }, captured.takeIf { it >= 0 }, studentsPer.takeIf { it >= 0 }
    )
}
