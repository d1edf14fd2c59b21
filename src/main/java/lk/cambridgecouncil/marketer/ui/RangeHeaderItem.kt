/*
 * Renders the header of a date-range list item. Chevron chips step a shared offset back or
 * forward, a kicker shows the range label with a pluralized route count, and a card below hosts
 * the day strip. The label, route list, days and route days are plain values fixed when the item
 * is built. They change only when the caller builds a new item from the updated offset. The strip
 * and range state holders pass through unread to DayStripContent.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import lk.cambridgecouncil.marketer.data.RouteSummary

// Range header item: previous / next chevron chips around the "Showing …"
// kicker and the route count, followed by the range card below.
internal class RangeHeaderItem(
    private val rangeLabel: String,
    private val rangeRoutes: List<RouteSummary>,
    private val weekOffset: MutableIntState,
    private val stripWidthPx: MutableIntState,
    private val rangeStart: MutableIntState,
    private val rangeEnd: MutableIntState,
    private val days: List<LocalDate>,
    private val routeDays: Set<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                ArrowChip(Icons.Filled.ChevronLeft, "Previous week") {
                    // Only the shared offset is written, so the caller must recompute the label
                    // and routes from it for the header to change.
                    weekOffset.intValue -= 1 // previous range
                }
                // weight(1f) gives the kicker all leftover row width, pushing the count and next
                // chip to the right edge.
                Kicker("Showing $rangeLabel", Modifier.weight(1f))
                Text(
                    "${rangeRoutes.size} route" + if (rangeRoutes.size == 1) "" else "s",
                    color = Klc.orangeStrong,
                    fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins
                )
                ArrowChip(Icons.Filled.ChevronRight, "Next week") {
                    weekOffset.intValue += 1 // next range
                }
            }
            AppCard(padding = 6) {
                // The trailing () invokes what DayStripContent(...) returns, drawing the strip
                // inside the card with the same state holders the caller owns.
                DayStripContent(
                    stripWidthPx = stripWidthPx, rangeStart = rangeStart, rangeEnd = rangeEnd,
                    days = days, routeDays = routeDays,
                )()
            }
        }
    }
}
