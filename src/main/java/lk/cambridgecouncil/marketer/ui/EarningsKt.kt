package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt
import lk.cambridgecouncil.marketer.data.CommissionSummary
import lk.cambridgecouncil.marketer.data.RateCard

// One slider gesture: jump to the first touch, then follow the drag until release.
internal suspend fun AwaitPointerEventScope.plannerSliderGesture(thumbPx: Float, onValue: (Int) -> Unit, min: Int, max: Int, widthPx: MutableIntState) {
    val down = awaitFirstDown()
    // Applied on the first press, so a tap with no movement still sets a value.
    setFromX(thumbPx, onValue, min, max, widthPx, down.position.x)
    val pointerId = down.id
    drag(pointerId) { change ->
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

// Composes CommissionPlannerCard again with the captured arguments; a composable lambda runs as (Composer, Int) -> Unit.
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun restartEarningsComposable(
    firstValue: Int, secondValue: Int, thirdValue: Int, fourthValue: Int,
    onFirstValue: Function1<*, *>, onSecondValue: Function1<*, *>, onThirdValue: Function1<*, *>, onFourthValue: Function1<*, *>,
    modifier: Modifier, rateCard: RateCard, summary: CommissionSummary?, action: Function1<*, *>, flag: Boolean,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, flags: Int,
): Any? {
    val content: @Composable () -> Unit = {
        CommissionPlannerCard(
            firstValue, secondValue, thirdValue, fourthValue, onFirstValue as (Int) -> Unit, onSecondValue as (Int) -> Unit,
            onThirdValue as (Int) -> Unit, onFourthValue as (Int) -> Unit, modifier, rateCard, summary, action as (RateCard) -> Unit, flag,
        )
    }
    return (content as (Composer, Int) -> Unit)(composer, changed or 1)
}
