/*
 * Shows a centred message inside a lazy list, for when the routes list has finished loading with
 * nothing in it.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shown in the routes list when a load finished with no routes. */
@Composable
fun LazyItemScope.RoutesEmptyState() {
    // The LazyItemScope receiver means it can only be called from within a lazy list's item
    // content.
    Text(
        "No routes yet. Plan one to get started.",
        color = Klc.textFaint, fontSize = 13.sp, fontFamily = Poppins, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 26.dp),
    )
}
