/*
 * Shows the profile's top row: a 56dp soft-orange circle holding the initials beside the name. The
 * handle line appears under the name only when a username is known. Nothing is derived here;
 * initials and name come from the caller.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The avatar's initials beside the marketer's name and the account signed in. */
@Composable
internal fun ProfileHeader(initials: String, name: String, username: String?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(Klc.orangeSoft), contentAlignment = Alignment.Center) {
            Display(initials, 20, color = Klc.orangeStrong)
        }
        Spacer(Modifier.width(14.dp))
        // The weighted column takes the width left after the avatar and the 14dp spacer.
        Column(Modifier.weight(1f)) {
            Display(name, 22)
            // A null username draws no line at all; otherwise it is prefixed with "@".
            if (username != null) Text("@$username", color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
        }
    }
}
