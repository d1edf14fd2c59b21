/*
 * Shows one danger-coloured message line in Poppins at 13sp, inset 20dp horizontally, as an item
 * that can only be called inside a lazy list.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.RoutesScreenMessageItem(text: String) {
    Text(
        text = text,
        color = Klc.danger,
        fontFamily = Poppins,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 20.dp)
    )
}
