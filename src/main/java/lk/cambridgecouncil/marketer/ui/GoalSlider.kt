/*
 * A stateless slider row: the caller holds the value, and the label, the current value with its
 * unit and an optional typical value frame a Material Slider.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** A labelled whole-number slider of the goal editor; center, when given, is shown as the typical value. */
@Composable
fun GoalSlider(label: String, value: Int, min: Int, max: Int, center: Int?, unit: String = "", onChange: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = Klc.textSoft, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Poppins)
            Text("$value$unit", color = Klc.orangeStrong, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fredoka)
        }
        // The slider reports floats; roundToInt snaps them, e.g. 7.6 becomes 8, and because the
        // thumb is drawn from value it lands on a whole number once the caller updates.
        Slider(
            value.toFloat(), { onChange(it.roundToInt()) }, valueRange = min.toFloat()..max.toFloat(),
            colors = SliderDefaults.colors(thumbColor = Klc.orange, activeTrackColor = Klc.orange, inactiveTrackColor = Klc.track),
        )
        // No typical line when center is null; unit is appended to both numbers, e.g. 12 km.
        if (center != null) Text("Typical: $center$unit", color = Klc.textFaint, fontSize = 11.sp, fontFamily = Poppins)
    }
}
