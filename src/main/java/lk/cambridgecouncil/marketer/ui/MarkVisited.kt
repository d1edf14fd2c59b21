package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState
import lk.cambridgecouncil.marketer.data.Api

// Marks the visit as visited on the server; any failure is shown as the sheet error.
internal suspend fun markVisited(token: String, visitId: String, visitStatus: MutableState<String?>, sheetError: MutableState<String?>) {
    try {
        Api.markVisited(token, visitId)
        // The status is set only after markVisited returns, so a failed request leaves it
        // unchanged.
        visitStatus.value = "VISITED"
    } catch (e: Exception) {
        sheetError.value = e.message
    }
}
