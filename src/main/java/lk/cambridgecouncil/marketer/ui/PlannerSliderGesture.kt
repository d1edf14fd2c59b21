package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

// One slider gesture: jump to the first touch, then follow the drag until release.
internal suspend fun AwaitPointerEventScope.plannerSliderGesture(thumbPx: Float, onValue: (Int) -> Unit, min: Int, max: Int, widthPx: MutableIntState) {
    val down = awaitFirstDown()
    // Applied on the first press, so a tap with no movement still sets a value.
    setFromX(thumbPx, onValue, min, max, widthPx, down.position.x)
    drag(down.id) { change ->
        setFromX(thumbPx, onValue, min, max, widthPx, change.position.x)
        // Consumed so other pointer handlers do not also act on this drag.
        change.consume()
    }
}

// The thumb's centre runs from thumbPx / 2 to width - thumbPx / 2; x maps onto min..max along it, clamped at the ends.
private fun setFromX(thumbPx: Float, onValue: (Int) -> Unit, min: Int, max: Int, widthPx: MutableIntState, x: Float) {
    val track = widthPx.intValue - thumbPx
    // Not measured yet: no track to map onto.
    if (track <= 0f) return
    onValue(min + (((x - thumbPx / 2) / track).coerceIn(0f, 1f) * (max - min)).roundToInt())
}
