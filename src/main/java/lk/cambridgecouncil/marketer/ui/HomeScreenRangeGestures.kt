/*
 * Turns each press-and-drag on a strip into edits of an inclusive index range held in rangeStart
 * and rangeEnd over 14 cells. The press moves the nearer endpoint to the touched cell, and the
 * drag keeps moving that endpoint without letting it cross the other. Gestures are ignored until
 * stripWidthPx holds a positive width.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

suspend fun PointerInputScope.handleRangeGestures(
    stripWidthPx: MutableIntState,
    rangeStart: MutableIntState,
    rangeEnd: MutableIntState
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        val stripW = stripWidthPx.intValue
        if (stripW <= 0) return@awaitEachGesture

        // The strip is split into 14 equal cells; map an x position to its cell index.
        val cellWidth = stripW / 14f
        // With a width of 700, cellWidth is 50 and x = 120 gives cell 2; positions outside the
        // strip clamp to 0 or 13.
        fun xToIndex(x: Float) = (x / cellWidth).toInt().coerceIn(0, 13)

        val startIdx = xToIndex(down.position.x)
        // Ties go to the start: with a range of 3..7, a press on cell 5 is 2 from each end, so the
        // start moves to 5.
        var draggingStart = if (abs(startIdx - rangeStart.intValue) <= abs(startIdx - rangeEnd.intValue)) {
            rangeStart.intValue = minOf(startIdx, rangeEnd.intValue)
            true
        } else {
            rangeEnd.intValue = maxOf(startIdx, rangeStart.intValue)
            false
        }

        drag(down.id) { change ->
            val i = xToIndex(change.position.x)
            // A one-cell range has no obvious endpoint, so the drag direction decides which one to
            // move.
            if (rangeStart.intValue == rangeEnd.intValue) {
                if (i > rangeStart.intValue) {
                    draggingStart = false
                    rangeEnd.intValue = i
                } else if (i < rangeStart.intValue) {
                    draggingStart = true
                    rangeStart.intValue = i
                }
            } else {
                if (draggingStart) rangeStart.intValue = minOf(i, rangeEnd.intValue)
                else rangeEnd.intValue = maxOf(i, rangeStart.intValue)
            }
            // Consuming each change stops other pointer handlers from also acting on this drag.
            change.consume()
        }
    }
}
