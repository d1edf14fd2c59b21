/*
 * Hosts the app's Compose UI. The activity copies an "openRouteId" intent extra into
 * DeepLink.openRouteId when it is created and when a new intent arrives. MarketerRoot collects
 * that value, waits until the NavHost has a back stack entry, clears the value and opens
 * "routes/<id>" if the session is logged in. MarketerRoot also picks the start destination from
 * the session, enqueues the tracking sync worker when points are pending, and installs the Api 401
 * callback. It works out bottom-bar visibility and the highlighted tab from the current route, and
 * toTab performs tab switches with "home" kept as the root.
 */
package lk.cambridgecouncil.marketer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Session
import lk.cambridgecouncil.marketer.tracking.TrackSyncWorker
import lk.cambridgecouncil.marketer.tracking.TrackingRepository
import lk.cambridgecouncil.marketer.ui.BottomNav
import lk.cambridgecouncil.marketer.ui.NavTab


class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        consumeDeepLink(intent)
        setContent { MarketerRoot() }
    }

    /**
     * Intents delivered to an already running activity arrive here, so a link tapped while the app
     * is open still reaches DeepLink.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeDeepLink(intent)
    }

    private fun consumeDeepLink(intent: Intent?) {
        val rid = intent?.getStringExtra("openRouteId")
        // A missing or empty extra leaves the flow as it was, so it never wipes out a link that is
        // still waiting to be handled.
        if (!rid.isNullOrEmpty()) DeepLink.openRouteId.value = rid
    }
}


// Routes on which the bottom navigation bar is hidden.
private val NO_NAV = setOf("login", "routes/plan")

@Composable
fun MarketerRoot() {
  val nav = rememberNavController()
  val context = LocalContext.current
  val session = remember { Session(context) }
  // The NavHost takes this as its start destination, so a logged-out user lands on "login".
  val start = if (session.isLoggedIn()) "home" else "login"
  // On every app open: if there are unsynced tracking points, enqueue the sync worker.
  androidx.compose.runtime.LaunchedEffect(Unit) {
    if (TrackingRepository(context).hasPendingWork()) TrackSyncWorker.enqueue(context)
  }
  // Deep link to a route: jump straight to it.
  val deepRouteId by DeepLink.openRouteId.collectAsState()
  val backEntry by nav.currentBackStackEntryAsState()
  // The link waits for the NavHost's first entry: before it the graph isn't set yet.
  val graphReady = backEntry != null
  androidx.compose.runtime.LaunchedEffect(deepRouteId, graphReady) {
    // Example: id "42" arrives before the first entry exists. The effect returns early. When the
    // entry appears, graphReady flips, the effect restarts and goes to "routes/42".
    val rid = deepRouteId?.takeIf { graphReady } ?: return@LaunchedEffect
    // Clearing the value first stops the same id from firing again. A later link with the same id
    // still triggers, because the value changes from null.
    DeepLink.openRouteId.value = null
    // When logged out, the link is still cleared and is therefore dropped.
    if (session.isLoggedIn()) nav.navigate("routes/$rid")
  }

  val scope = androidx.compose.runtime.rememberCoroutineScope()
  DisposableEffect(Unit) {
    // This global callback is replaced each time MarketerRoot enters composition, so the most
    // recent nav and scope handle 401s.
    Api.onUnauthorized = {
      scope.launch { handleUnauthorized(session, context, nav) }
    }
    AppNavUnauthorizedDisposable()
  }

  // Until the first entry exists, the start route stands in for the current one.
  val route = backEntry?.destination?.route ?: start
  // "routes/plan" hides the bar through NO_NAV, and the registration form's pattern "new?name=..."
  // hides it through the prefix. "routes/{id}" keeps the bar and falls through to the HOME tab.
  val showNav = route !in NO_NAV && !route.startsWith("new")
  val tab = when {
    route == "routes" -> NavTab.ROUTES
    route == "planner" || route == "ptqueue" -> NavTab.PLANNER
    // The goals pattern carries its query arguments, so it is matched by prefix.
    route == "profile" || route.startsWith("goals") || route == "mycentres" -> NavTab.PROFILE
    else -> NavTab.HOME
  }

  Scaffold(bottomBar = { if (showNav) BottomNav(tab, AppNavTabSelector(nav)) }) { pad ->
    NavHost(nav, startDestination = start, modifier = Modifier.padding(pad)) {
      composable("login") { LoginDestination(this, it, session, nav) }
      composable("home") { AppNavHome(session, nav)(this, it) }
      composable("routes") { AppNavRoutesDestination(session, nav)(this, it) }
      composable("planner") { AppNavPlannerDestination(session, nav)(this, it) }
      composable("profile") { AppNavProfileDestination(session, nav)(this, it) }
      composable("mycentres") { AppNavMyCentresDestination(session, nav)(this, it) }
      // Each argument falls back to -1 when it is left out of the route.
      composable(
        "goals?v={v}&c={c}&s={s}",
        arguments = listOf(
          navArgument("v") { type = NavType.IntType; defaultValue = -1 },
          navArgument("c") { type = NavType.IntType; defaultValue = -1 },
          navArgument("s") { type = NavType.IntType; defaultValue = -1 },
        )
      ) { GoalsDestination(this, it, session, nav) }
      composable("registrations") { RegistrationsDestination(this, it, session, nav) }
      composable("ptqueue") { PtQueueDestination(this, it, session, nav) }
      composable("routes/plan") { AppNavRoutePlan(session, nav)(this, it) }
      composable("routes/{id}") { AppNavActiveRoute(session, nav)(this, it) }
      // The prefill arguments default to empty strings when the route omits them.
      composable(
        "new?name={name}&phone={phone}&visitId={visitId}",
        arguments = listOf(
          navArgument("name") { type = NavType.StringType; defaultValue = "" },
          navArgument("phone") { type = NavType.StringType; defaultValue = "" },
          navArgument("visitId") { type = NavType.StringType; defaultValue = "" },
        )
      ) { AppNavNewRegistration(session, nav)(this, it) }
      composable("detail/{id}") { AppNavRegistrationDetail(session, nav)(this, it) }
    }
  }
}

// Switches to a bottom-bar tab, keeping "home" as the back stack root and restoring tab state.
internal fun NavHostController.toTab(t: NavTab) {
  val dest = when (t) {
    NavTab.HOME -> "home"
    NavTab.ROUTES -> "routes"
    NavTab.PLANNER -> "planner"
    NavTab.PROFILE -> "profile"
  }
  navigate(dest) {
    // Popping to "home" keeps the stack at home plus one tab, and saves the state of the tab being
    // left.
    popUpTo("home") { saveState = true }
    // Reselecting the current tab does not push a second copy.
    launchSingleTop = true
    // A tab visited before comes back with its saved state.
    restoreState = true
  }
}
