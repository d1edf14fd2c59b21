/*
 * Queues a PT request through Api, then clears the dialog state and refetches the week's visits,
 * with failures shown through the shared error state.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Visit

/** Queues a PT request for the visit's contact, then closes the dialog and reloads the week. */
fun queuePtAndReload(
    token: String,
    visit: Visit,
    subjects: String,
    ptVisit: MutableState<Visit?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    weekStart: LocalDate,
    weekEnd: LocalDate,
    visits: MutableState<List<Visit>>,
) {
    // Runs in the caller's scope, so the function returns before the request finishes.
    scope.launch {
        try {
            Api.queuePt(
                token,
                fullName = visit.targetName,
                mobile = visit.contactPhone,
                subjects = subjects.takeIf { it.isNotBlank() },
                visitId = visit.id,
            )
            // Reached only if queuePt did not throw.
            ptVisit.value = null
            // Reload the visits of the shown week
            loading.value = true;  error.value = null
            // A reload failure sets error without reaching the outer catch, and also resets
            // loading on success and failure alike.
            runCatching { visits.value = Api.listVisits(token, weekStart.toString(), weekEnd.toString()) }
                .onFailure { error.value = it.message }
                .also { loading.value = false }
        } catch (e: Exception) {
            // A queue failure skips the reload and leaves loading unchanged.
            error.value = e.message;  ptVisit.value = null
        }
    }
}
