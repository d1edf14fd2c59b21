/*
 * Returns, rather than draws, the content of one lazy-list item for finished goals, so `done` is
 * captured when the lambda is built. The content is a counted header, then one bordered card per
 * goal in list order with its name, its target from goalMonthly(visited, studentsPer) formatted by
 * money, and a status pill.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lazy-list item content listing the achieved and archived goals. */
internal fun GoalsDoneItems(
    done: List<Goal>,
): @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp),
    ) {
        // The count comes from done.size, so an empty list still shows the header with (0) and no
        // cards.
        Kicker(
            "Achieved & archived (${done.size})",
            Modifier.padding(start = 2.dp, bottom = 8.dp),
        )
        for (g in done) {
            // The first bottom padding comes before clip, so it is a gap between cards; the last
            // padding is spacing inside the border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Klc.card)
                    .border(1.dp, Klc.border, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text the width left over and pushes the pill to the right
                // edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        g.name,
                        color = Klc.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Poppins,
                    )
                    Text(
                        "LKR ${money(goalMonthly(g.visited, g.studentsPer))} target",
                        color = Klc.textSoft,
                        fontSize = 11.sp,
                        fontFamily = Poppins,
                    )
                }
                // Any status other than ACHIEVED gets the Archived pill.
                if (g.status == GoalStatus.ACHIEVED) {
                    SoftPill("\u2713 Achieved", Klc.successSoft, Klc.success)
                } else {
                    SoftPill("Archived", Klc.tile, Klc.textSoft)
                }
            }
        }
    }
}
