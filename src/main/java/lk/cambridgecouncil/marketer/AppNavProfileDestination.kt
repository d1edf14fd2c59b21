/*
 * Shows the profile screen: signing out clears the session and resets navigation to login, and My
 * Centres opens on top of the stack.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.ProfileScreen

internal class AppNavProfileDestination(
    private val session: Session,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The session is cleared before navigating, so login opens with nothing stored.
        ProfileScreen(
            session = session,
            onSignOut = {
                session.clear()
                // popUpTo(0) clears the whole back stack before showing login
                nav.navigate("login") { popUpTo(0) }
            },
            onMyCentres = { nav.navigate("mycentres") },
        )
    }
}
