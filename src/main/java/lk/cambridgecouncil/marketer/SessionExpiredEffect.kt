package lk.cambridgecouncil.marketer

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lk.cambridgecouncil.marketer.data.Session

/**
 * Clears a live session and sends the user back to Login with the whole
 * back stack removed.
 */
@Composable
fun SessionExpiredEffect(session: Session, context: Context, nav: NavHostController) {
    // Keyed on isLoggedIn, so this reruns when login state changes; handleUnauthorized acts only
    // while a session is live.
    LaunchedEffect(session.isLoggedIn()) { handleUnauthorized(session, context, nav) }
}

/**
 * What [SessionExpiredEffect] does, for a 401 reported through Api.onUnauthorized (MarketerRoot
 * launches it from a coroutine); the toast and navigation run on the main thread.
 */
suspend fun handleUnauthorized(session: Session, context: Context, nav: NavHostController) = withContext(Dispatchers.Main) {
    // Acts only while a session is live, so several 401s in a row lead to login once.
    if (session.isLoggedIn()) {
        session.clear()
        Toast.makeText(context, "Session expired — please sign in again", Toast.LENGTH_LONG).show()
        nav.navigate("login") {
            // Popping from 0 inclusive empties the whole back stack, so Back cannot reach
            // screens of the expired session.
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }
}
