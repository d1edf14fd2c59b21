package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.RouteDetail
import lk.cambridgecouncil.marketer.tracking.TrackingRepository

/** Call [Api.cancelRoute], then reload the screen; on failure show the error message. */
internal suspend fun cancelAndReload(
    token: String,
    routeId: String,
    scope: CoroutineScope,
    repo: TrackingRepository,
    loading: MutableState<Boolean>,
    detail: MutableState<RouteDetail?>,
    error: MutableState<String?>
) {
    try {
        Api.cancelRoute(token, routeId)
        // Reload runs only if cancelRoute returned without throwing.
        reload(
            token = token,
            scope = scope,
            routeId = routeId,
            repo = repo,
            loading = loading,
            detail = detail,
            error = error
        )
    } catch (exception: Exception) {
        // Failures from the cancel land here (reload shows its own). A null message clears the shown error.
        error.value = exception.message
    }
}
