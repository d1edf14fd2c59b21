/*
 * Fetches the teacher queue and shows the matching view only after the queue arrives. Failures go
 * to regError.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.QueuedPt

internal suspend fun loadPtQueue(
    token: String,
    ptQueue: MutableState<List<QueuedPt>?>,
    showPtMatching: MutableState<Boolean>,
    regError: MutableState<String?>,
) {
    try {
        ptQueue.value = Api.listPtQueue(token); showPtMatching.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        regError.value = e.message
    }
}
