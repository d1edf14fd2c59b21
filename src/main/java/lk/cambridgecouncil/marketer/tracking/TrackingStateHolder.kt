/*
 * Process-wide holder of the latest tracking snapshot; null until one is set.
 */
package lk.cambridgecouncil.marketer.tracking

import kotlinx.coroutines.flow.MutableStateFlow

object TrackingStateHolder {
    val state = MutableStateFlow<TrackingState?>(null)
}
