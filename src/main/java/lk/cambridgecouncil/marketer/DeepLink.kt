package lk.cambridgecouncil.marketer

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Route ids received through the activity intent are pushed here so the
 * Compose-side navigation can react to them.
 */
object DeepLink {
    /**
     * Holds the latest route id only; setting an equal id again emits nothing.
     */
    val openRouteId = MutableStateFlow<String?>(null)
}
