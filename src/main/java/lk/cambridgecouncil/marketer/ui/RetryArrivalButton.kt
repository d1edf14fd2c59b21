/*
 * Renders a text button that retries arrival: a click clears the too-far message, then calls
 * doArrive with the shared sheet states and false.
 */
package lk.cambridgecouncil.marketer.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import lk.cambridgecouncil.marketer.data.Checklist

// Clears the "too far" message and runs the arrival again.
@Composable
internal fun RetryArrivalButton(
    token: String,
    visitId: String,
    scope: CoroutineScope,
    context: Context,
    tooFarMsg: MutableState<String?>,
    arriveBusy: MutableState<Boolean>,
    sheetError: MutableState<String?>,
    arrivedAt: MutableState<String?>,
    checklist: MutableState<Checklist?>,
    visitStatus: MutableState<String?>,
    confirmMsg: MutableState<String?>,
    content: @Composable RowScope.() -> Unit,
) {
    // remember is keyed only on token, visitId, scope and context, so MutableState holders from
    // the first composition stay captured until a key changes.
    val onClick: () -> Unit = remember(token, visitId, scope, context) {
        {
            tooFarMsg.value = null
            doArrive(token, visitId, scope, arriveBusy, tooFarMsg, sheetError, context, arrivedAt, checklist, visitStatus, confirmMsg, false)
        }
    }
    TextButton(onClick = onClick, content = content)
}
