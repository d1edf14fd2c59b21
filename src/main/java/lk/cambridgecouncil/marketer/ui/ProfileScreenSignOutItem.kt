/*
 * Shows a sign-out button as one lazy list item and passes each click to the callback given at
 * construction.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileScreenSignOutItem(
    private val onSignOut: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The horizontal padding comes before fillMaxWidth, so the button fills the width left
        // inside the 18 dp margins. The icon has no content description because the label already
        // names the action.
        OutlineBtn(
            "Sign out",
            onSignOut,
            Modifier.padding(horizontal = 18.dp).fillMaxWidth().padding(top = 4.dp),
            Klc.danger,
            { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) },
        )
    }
}
