/*
 * Renders a tappable row for a lazy list that summarises pending teacher and centre registrations
 * held in two MutableState counters. Content reads both .value fields during composition, so a
 * change to either counter recomposes the row's subtitle and badge. The click handler passed in is
 * attached to the whole row.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card showing the pending teacher and centre registrations; the orange badge shows their sum.
// Tapping the card calls onRegistrations.
class RegistrationsItem(
    private val onRegistrations: () -> Unit,
    private val ptCount: MutableState<Int>,
    private val pcCount: MutableState<Int>,
) {
    /**
     * As an extension on LazyItemScope, this can only be called where that scope is the receiver,
     * such as inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Modifier order matters: the outer padding spaces the card from the list edges, clip and
        // background fill the rounded shape, the click area stays inside that shape, and the final
        // padding insets the content.
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp).fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Klc.card)
                .border(1.dp, Klc.border, RoundedCornerShape(16.dp))
                .clickable(onClick = onRegistrations)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            IconDisc(bg = Klc.warningSoft) { Icon2D("inbox", Klc.warning, 18.dp) }
            // weight(1f) gives this column all width left after the icon disc and the fixed 24dp
            // badge, which pushes the badge to the end.
            Column(Modifier.weight(1f)) {
                Text("Registrations", color = Klc.text, fontSize = 14.sp, fontFamily = Poppins, fontWeight = FontWeight.SemiBold)
                // Only the teacher count is pluralised: 1 gives "1 teacher", 2 gives "2 teachers",
                // while the centre wording stays the same for any pcCount.
                Text(
                    "${ptCount.value} teacher${if (ptCount.value == 1) "" else "s"} · ${pcCount.value} centre waiting",
                    color = Klc.textSoft, fontSize = 11.5.sp, fontFamily = Poppins,
                )
            }
            // Total pending badge.
            Box(
                modifier = Modifier.size(24.dp).clip(CircleShape).background(Klc.orange),
                contentAlignment = Alignment.Center,
            ) {
                // The sum is recomputed on every recomposition, so 2 teachers and 3 centres show
                // "5" inside the fixed 24dp circle.
                Text(
                    "${ptCount.value + pcCount.value}", color = Color.White,
                    fontSize = 12.sp, fontFamily = Poppins, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
