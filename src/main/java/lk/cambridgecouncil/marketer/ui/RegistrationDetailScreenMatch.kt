package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState
import lk.cambridgecouncil.marketer.data.Api

// Matches the teacher to the registration, then closes the dialog and reloads; on failure shows the error.
internal suspend fun matchTeacher(token: String, id: String, ptId: String, showMatch: MutableState<Boolean>, msg: MutableState<String?>, error: MutableState<String?>, reload: () -> Unit) {
    try {
        Api.matchPt(token, id, ptId)
        // Reached only when matchPt returns; any exception skips the message and reload but still
        // closes the dialog.
        showMatch.value = false
        msg.value = "Teacher matched"
        reload()
    } catch (e: Exception) { error.value = e.message; showMatch.value = false }
}
