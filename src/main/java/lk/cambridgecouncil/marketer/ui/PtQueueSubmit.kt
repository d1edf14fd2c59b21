/*
 * Queues a new PT through Api and then reloads the list, writing the outcome into state holders
 * the caller shares.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
        // If queuePt throws, showAdd is still cleared and the error message is shown, but no
        // reload runs.
        Api.queuePt(token, name, mobile, subjects)
        showAdd.value = false
        // The reload is launched in scope rather than awaited, so this function returns before the
        // new list arrives.
        refreshQueue(token, scope, loading, queue, error)
    } catch (e: Exception) {
        error.value = e.message
        showAdd.value = false
    }
}

/** Reloads the PT queue in [scope]; a failure shows its message, a success clears it, and the loading flag is cleared either way. */
fun refreshQueue(
    token: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    queue: MutableState<List<QueuedPt>>,
    error: MutableState<String?>,
) {
    // This is set before launching, so the flag is already true when refreshQueue returns.
    loading.value = true
    scope.launch {
        try {
            queue.value = Api.listPtQueue(token)
            error.value = null
        } catch (e: Exception) { error.value = e.message } finally { loading.value = false }
    }
}
