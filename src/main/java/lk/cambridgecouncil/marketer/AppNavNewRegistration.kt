/*
 * Shows the new-registration form, prefilled from the name, phone and visit id query arguments
 * that the active-route screen encodes when it registers a visitor.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.NewRegistrationScreen

internal class AppNavNewRegistration(private val session: Session, private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent name or phone leaves the field empty rather than null.
        val name = entry.arguments?.getString("name") ?: ""
        val phone = entry.arguments?.getString("phone") ?: ""
        // A blank visit id means the registration is not tied to a visit
        val visitId = entry.arguments?.getString("visitId")?.ifBlank { null }
        // Cancel and done both just pop back to the previous destination.
        NewRegistrationScreen(session, onCancel = { nav.popBackStack() },
            onDone = { nav.popBackStack() }, prefillName = name, prefillPhone = phone, visitId = visitId)
    }
}
