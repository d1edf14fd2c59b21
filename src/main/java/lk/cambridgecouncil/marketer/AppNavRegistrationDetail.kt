/*
 * Shows the detail screen for one registration, taking its id from the entry's arguments, and pops
 * the stack on back.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.RegistrationDetailScreen

internal class AppNavRegistrationDetail(private val session: Session, private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An entry without an id argument yields an empty string, which is passed on unchanged.
        val id = entry.arguments?.getString("id") ?: ""
        RegistrationDetailScreen(session, id, onBack = { nav.popBackStack() })
    }
}
