package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.QueuedPt

suspend fun submitQueuedPt(
    token: String,
    name: String,
    mobile: String,
    subjects: String,
    showAdd: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    queue: MutableState<List<QueuedPt>>,
    error: MutableState<String?>,
) {
    try {
        Api.queuePt(token, name, mobile, subjects)
        showAdd.value = false
        // The queue is only reloaded after queuePt succeeds.
        refreshQueue(token, scope, loading, queue, error)
    } catch (e: Exception) {
        error.value = e.message
        showAdd.value = false
    }
}
