/*
 * Draws one lazy-list row with a square back button on the left and an italic "My centres" heading
 * beside it. The only state is the click callback passed in at construction, which the button
 * calls directly. Because Content is an extension on LazyItemScope, it can only be called from
 * inside a lazy list's item content.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class MyCentresBackItem(private val onBack: () -> Unit) {

    @Composable
    fun LazyItemScope.Content() {
        // The 18dp horizontal padding matches the card in the statement item, so the button's left
        // edge lines up with the card below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back button pinned to the left.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Klc.card)
                    .border(1.dp, Klc.border, RoundedCornerShape(13.dp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The auto-mirrored arrow flips to point right in right-to-left layouts, and
                // "Back" gives screen readers a label because the box has no text of its own.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Klc.orange, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(12.dp))
            // With weight(1f), the heading takes all the width left after the 44dp button and the
            // 12dp spacer.
            Display("My centres", size = 23, color = Klc.inkSerif, modifier = Modifier.weight(1f), italic = true)
        }
    }
}
