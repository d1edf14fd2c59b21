/*
 * Draws the top bar of the goals list: a back button, a title that reads "New goal" while a draft
 * is being edited and "Goals" otherwise, and a New button. The caller owns the editing flag and
 * the draft fields, so pressing New changes what this header and every other reader of that state
 * show on the next recomposition.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class GoalsScreenHeader(
    private val onBack: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val eName: MutableState<String>,
    private val eVis: MutableIntState,
    private val eCap: MutableIntState,
    private val eStu: MutableIntState
) {
    /**
     * The New button is hidden while editing, so the draft defaults are written only when starting
     * from the list view.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // The 34 dp box is clipped and bordered with the same 11 dp rounded shape, so the
            // click ripple and the outline both follow the corners.
            Box(Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(Klc.card)
                .border(1.dp, Klc.border, RoundedCornerShape(11.dp)).clickable(onClick = onBack),
                contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp), tint = Klc.orange) }
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives the title the width left after the back button and spacer, which
            // pushes the New button to the right edge.
            Display(if (editing.value) "New goal" else "Goals", 23, Modifier.weight(1f), Klc.inkSerif, italic = true)
            // Starts a new goal draft with default values
            if (!editing.value) OutlineBtn("New", remember { { editing.value = true; eName.value = defaultGoalName(); eVis.intValue = 80; eCap.intValue = 50; eStu.intValue = 15 } }, Modifier.width(96.dp))
        }
    }
}
