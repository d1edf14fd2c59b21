/*
 * Shows the profile's home and travel mode as two rows in a card that takes no taps, with a
 * divider between them. A null home reads "Not set". A null travel mode reads "—", and a set one
 * is shown through modeLabel.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Home and travel mode as the API has them; either may be unset. */
@Composable
internal fun ProfileDetails(home: String?, travelMode: String?) {
    AppCard(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), padding = 0) {
        InfoRow(Icons.Filled.Home, "Home", home ?: "Not set", chevron = false, divider = true)
        InfoRow(Icons.Filled.DirectionsCar, "Travel mode", travelMode?.let(::modeLabel) ?: "—", chevron = false, divider = false)
    }
}
