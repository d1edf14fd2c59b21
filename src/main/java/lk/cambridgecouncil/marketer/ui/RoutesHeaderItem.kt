/*
 * Draws the routes list header as a full-width row with a title that fills the free width and a
 * square tap target at the end. Tapping the target adds one to the shared reloadKey state. Any
 * code reading that state sees the new value and can react, since the header does no loading
 * itself.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import lk.cambridgecouncil.marketer.R

/**
 * Header row of the routes list: the page title and a refresh control that bumps the reload key.
 */
internal class RoutesHeaderItem(private val reloadKey: MutableState<Int>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all width left after the fixed 38dp box, which pushes the
            // box to the row's end.
            Display("My routes", 23, Modifier.weight(1f))
            // remember keeps one lambda across recompositions, so clickable gets the same
            // onRefresh each time. The lambda reads reloadKey.value at tap time, so a key of 3
            // becomes 4.
            val onRefresh = remember { { reloadKey.value = reloadKey.value + 1 } }
            // The clip comes before background and border, so the fill and the click ripple stay
            // inside the same 11dp rounded shape.
            Box(
                Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Klc.card)
                    .border(1.dp, Klc.border, RoundedCornerShape(11.dp))
                    .clickable(onClick = onRefresh),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_filter), "Refresh", Modifier.size(18.dp), Klc.textSoft)
            }
        }
    }
}
