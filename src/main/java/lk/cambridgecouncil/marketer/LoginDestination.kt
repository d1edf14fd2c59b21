/*
 * Shows LoginScreen and goes to home once the login succeeds.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.ui.LoginScreen

@Composable
fun LoginDestination(scope: AnimatedContentScope, entry: NavBackStackEntry, session: Session, nav: NavHostController) {
    // Popping up to login, inclusive, removes login from the back stack, so Back from home does
    // not return to it.
    LoginScreen(session = session, onLoggedIn = { nav.navigate("home") { popUpTo("login") { inclusive = true } } })
}
