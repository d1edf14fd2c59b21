/*
 * Shows PtQueueScreen with the session, a callback that pops back one screen, and a callback that
 * opens the routes/plan destination.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.PtQueueScreen

@Composable
fun PtQueueDestination(scope: AnimatedContentScope, entry: NavBackStackEntry, session: Session, nav: NavHostController) {
    PtQueueScreen(session, { nav.popBackStack() }, { nav.navigate("routes/plan") })
}
