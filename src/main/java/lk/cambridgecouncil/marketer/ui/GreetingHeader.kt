/*
 * Draws home's top row: a text column that takes whatever width is left, beside a fixed 44dp
 * orange circle that calls onProfile when tapped. The greeting, name and initials all arrive
 * already formatted from the caller; nothing is derived here.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Home's top row: the greeting over the marketer's name, and an initials avatar that opens the profile. */
@Composable
fun GreetingHeader(onProfile: () -> Unit, greeting: String, name: String, initials: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Row measures the unweighted avatar first, then gives this column the remaining width, so
        // a long name cannot squeeze the avatar.
        Column(Modifier.weight(1f)) {
            Text(greeting, color = Klc.textSoft, fontSize = 13.sp, fontFamily = Poppins)
            Display(name, 23, color = Klc.inkSerif, italic = true)
        }
        // clip comes before background and clickable, so both the orange fill and the press ripple
        // stay inside the circle.
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(Klc.orange).clickable(onClick = onProfile),
            contentAlignment = Alignment.Center,
        ) {
            Text(initials, color = Klc.white, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
        }
    }
}
