/*
 * Renders a row of day cells in which a contiguous range of day indexes is highlighted and days
 * that have a route get a small dot. The row stores its own measured width in a shared state. It
 * passes that state, with the range start and end states, to the gesture handler on the same row.
 * The cells read rangeStart and rangeEnd during composition, so any write to those holders
 * recomposes the strip with the new highlight.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Holds no state of its own; the caller owns the three int holders, and the range values are
 * positions in days.
 */
internal class DayStripContent(
    private val stripWidthPx: MutableIntState,
    private val rangeStart: MutableIntState,
    private val rangeEnd: MutableIntState,
    private val days: List<LocalDate>,
    private val routeDays: Set<String>,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .onSizeChanged { stripWidthPx.intValue = it.width }
                .pointerInput(Unit) { handleRangeGestures(stripWidthPx, rangeStart, rangeEnd) },
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            days.forEachIndexed { i, d ->
                val inRange = i <= rangeEnd.intValue && rangeStart.intValue <= i
                val isStart = i == rangeStart.intValue
                val isEnd = i == rangeEnd.intValue
                // Joins highlighted cells into one pill: the start cell rounds its left corners
                // and the end cell its right ones. A one-day range, where start equals end, rounds
                // all four, and inner cells stay square.
                val shape = when {
                    isStart && isEnd -> RoundedCornerShape(11.dp)
                    isStart -> RoundedCornerShape(topStart = 11.dp, bottomStart = 11.dp)
                    isEnd -> RoundedCornerShape(topEnd = 11.dp, bottomEnd = 11.dp)
                    else -> RoundedCornerShape(0.dp)
                }
                // routeDays must hold dates in LocalDate.toString() form, year-month-day, for this
                // match to hit.
                val has = d.toString() in routeDays
                Column(
                    Modifier.weight(1f).clip(shape)
                        .background(if (inRange) Klc.orange else Color.Transparent)
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Narrow weekday name in the device locale, often a single letter.
                    Text(
                        d.dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                        color = if (inRange) Color.White else Klc.textSoft,
                        fontSize = 8.5.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = Poppins,
                    )
                    Text(
                        d.dayOfMonth.toString(),
                        color = if (inRange) Color.White else Klc.text,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = Fredoka,
                    )
                    // Dot marking days that have a route
                    Box(
                        Modifier.padding(top = 3.dp).size(4.dp).clip(CircleShape)
                            .background(
                                if (has) {
                                    // A white dot stays visible on the orange highlight.
                                    if (inRange) Color.White else Klc.orange
                                } else {
                                    // The transparent dot still takes its 4dp, so every column
                                    // keeps the same height.
                                    Color.Transparent
                                }
                            ),
                    )
                }
            }
        }
    }
}
