/*
 * Shows the active-route screen for a back-stack entry and turns its back and register callbacks
 * into calls on the shared navigation controller.
 */
package lk.cambridgecouncil.marketer

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.ActiveRouteScreen

internal class AppNavActiveRoute(private val session: Session, private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing id argument falls back to an empty string.
        val id = entry.arguments?.getString("id") ?: ""
        // Registering URI-encodes each value so that an "&" in a name, sent as %26, cannot split
        // the query.
        ActiveRouteScreen(
            session,
            id,
            onBack = { nav.popBackStack() },
            onRegister = { name, phone, vid ->
                nav.navigate("new?name=${Uri.encode(name)}&phone=${Uri.encode(phone)}&visitId=${Uri.encode(vid)}")
            })
    }
}
