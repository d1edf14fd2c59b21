/*
 * Shows RegistrationsScreen and maps its callbacks to navigation routes. New goes to new, the
 * queue goes to ptqueue, and opening an item builds detail/{id} from its id, so id 42 opens
 * detail/42.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.RegistrationsScreen

@Composable
fun RegistrationsDestination(scope: AnimatedContentScope, entry: NavBackStackEntry, session: Session, nav: NavHostController) {
    RegistrationsScreen(
        session = session,
        onNew = { nav.navigate("new") },
        onOpen = { id -> nav.navigate("detail/$id") },
        onPtQueue = { nav.navigate("ptqueue") }
    )
}
