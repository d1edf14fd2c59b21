/*
 * Turns four planning inputs into a commission projection and, for marketers whose rate card
 * allows it, edits that card. planCommission is pure arithmetic; the card recomputes it on every
 * composition from values its caller holds, and each slider reports new values upward through its
 * callback rather than storing them. The rate editor keeps its own text for each rates object and
 * hands a modified copy to onSaveRates, while ratesSaving, also owned by the caller, locks the
 * save button meanwhile.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import lk.cambridgecouncil.marketer.data.CommissionSummary
import lk.cambridgecouncil.marketer.data.RateCard

/**
 * Commission a month and a year: the centres' students each take levelsPerYear levels a year, and each
 * new centre's students start a level in the month it joins. Every enrolment earns the rate card's base,
 * plus its early bonus while the summary says the bonus is active.
 */
internal fun planCommission(
    centres: Int, studentsPerCentre: Int, levelsPerYear: Int, newCentresPerMonth: Int,
    rates: RateCard, summary: CommissionSummary?,
): CommissionPlan {
    // A null summary or an inactive bonus leaves the base alone: base 1000 and bonus 500 give 1500
    // only while earlyBonusActive is true.
    val rate = rates.commissionBase + if (summary?.earlyBonusActive == true) rates.commissionEarlyBonus else 0.0
    // The product is an Int and 12.0 makes the division floating, so fractions survive: 10 centres
    // × 20 students × 3 levels = 50.0 a month, and 1 × 1 × 1 gives about 0.083.
    val recurringEnrolments = centres * studentsPerCentre * levelsPerYear / 12.0
    // New centres add a full centre's students each month: 2 × 20 = 40.0.
    val newEnrolments = (newCentresPerMonth * studentsPerCentre).toDouble()
    // Continuing the example at rate 1500: (50 + 40) × 1500 = 135,000 a month, and 1,620,000 a
    // year below.
    val monthly = (recurringEnrolments + newEnrolments) * rate
    // Arguments are positional and must follow CommissionPlan's order: the two enrolment counts,
    // their two earnings, monthly, annual and rate.
    return CommissionPlan(recurringEnrolments, newEnrolments, recurringEnrolments * rate, newEnrolments * rate, monthly, monthly * 12, rate)
}

/** The earnings planner: sliders project the commission; a marketer allowed to edit the rate card saves its commission fields. */
@Composable
internal fun CommissionPlannerCard(
    centresTarget: Int,
    studentsPerCentre: Int,
    levelsPerYear: Int,
    newCentresPerMonth: Int,
    onCentresTargetChange: (Int) -> Unit,
    onStudentsPerCentreChange: (Int) -> Unit,
    onLevelsPerYearChange: (Int) -> Unit,
    onNewCentresPerMonthChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    rates: RateCard,
    currentSummary: CommissionSummary?,
    onSaveRates: (RateCard) -> Unit,
    ratesSaving: Boolean,
) {
    // Recomputed on every composition, so a slider or rates change shows at once.
    val plan = planCommission(centresTarget, studentsPerCentre, levelsPerYear, newCentresPerMonth, rates, currentSummary)
    AppCard(modifier.fillMaxWidth()) {
        Kicker("Earnings planner")
        Text("LKR ${plan.monthly.money()} a month", Modifier.padding(top = 6.dp), color = Klc.orange, fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = Fredoka)
        Text("LKR ${plan.annual.money()} a year · LKR ${plan.rate.money()} per student", color = Klc.textSoft,
            fontSize = 12.sp, fontFamily = Poppins)
        // Ranges are fixed here; a value passed in outside them still shows as a number, but its
        // thumb is clamped to the track end.
        PlannerSlider("Centres", centresTarget, 0, 50, onCentresTargetChange)
        PlannerSlider("Students per centre", studentsPerCentre, 1, 60, onStudentsPerCentreChange)
        PlannerSlider("Levels a year", levelsPerYear, 1, 4, onLevelsPerYearChange)
        PlannerSlider("New centres a month", newCentresPerMonth, 0, 10, onNewCentresPerMonthChange)
        Text(
            "${plan.recurringEnrolments.money()} enrolments a month from your centres (LKR ${plan.recurring.money()}) " +
                "+ ${plan.newEnrolments.money()} from new ones (LKR ${plan.fromNew.money()})",
            Modifier.padding(top = 12.dp), color = Klc.textSoft, fontSize = 11.sp, lineHeight = 15.sp, fontFamily = Poppins,
        )
        // Only an editable card gets the editor; otherwise its terms are spelled out.
        if (rates.canEdit) RateCardEditor(rates, onSaveRates, ratesSaving)
        else Text(
            "LKR ${rates.commissionBase.money()} per student, +LKR ${rates.commissionEarlyBonus.money()} in the first " +
                "${rates.earlyBonusMonths} months; clawed back within ${rates.clawbackDays} days.",
            Modifier.padding(top = 8.dp), color = Klc.textSoft, fontSize = 11.sp, lineHeight = 15.sp, fontFamily = Poppins,
        )
    }
}

/** A whole-number slider driven by plannerSliderGesture: a tap jumps, a drag follows. */
@Composable
private fun PlannerSlider(label: String, value: Int, min: Int, max: Int, onValue: (Int) -> Unit) {
    // Track width in pixels, zero until the first layout; held in state so the gesture and the
    // thumb placement read the current width.
    val widthPx = remember { mutableIntStateOf(0) }
    val thumbPx = with(LocalDensity.current) { 20.dp.toPx() }
    // Position along the track: value 25 of 0..50 is 0.5; out-of-range values are clamped to the
    // ends.
    val fraction = ((value - min).toFloat() / (max - min)).coerceIn(0f, 1f)
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = Klc.textSoft, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Poppins)
            Text("$value", color = Klc.orangeStrong, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fredoka)
        }
        // pointerInput restarts its gesture loop when min, max or onValue change; widthPx is
        // passed as the state object, so each gesture reads the width current at that time.
        Box(
            Modifier.fillMaxWidth().height(28.dp).semantics { contentDescription = label }
                .onSizeChanged { widthPx.intValue = it.width }
                .pointerInput(min, max, onValue) { awaitEachGesture { plannerSliderGesture(thumbPx, onValue, min, max, widthPx) } },
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Klc.track))
            // The filled part covers fraction of the width.
            Box(Modifier.fillMaxWidth(fraction).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Klc.orange))
            // The thumb's left edge runs from 0 to width minus thumb, keeping it inside the track;
            // width 300 px, thumb 60 px and fraction 0.5 place it at 120 px. The lambda reads
            // widthPx at placement, so a resize moves it.
            Box(
                Modifier.offset { IntOffset((fraction * (widthPx.intValue - thumbPx)).roundToInt(), 0) }
                    .size(20.dp).clip(CircleShape).background(Klc.orangeStrong)
            )
        }
    }
}

/** The rate card's commission fields, editable; blank or unreadable entries keep the card's value. */
@Composable
private fun RateCardEditor(rates: RateCard, onSaveRates: (RateCard) -> Unit, ratesSaving: Boolean) {
    // Keyed on rates, so a new card from the caller, such as the saved one, resets every field and
    // drops unsaved text.
    val base = remember(rates) { mutableStateOf(plain(rates.commissionBase)) }
    val bonus = remember(rates) { mutableStateOf(plain(rates.commissionEarlyBonus)) }
    val months = remember(rates) { mutableStateOf(rates.earlyBonusMonths.toString()) }
    val clawback = remember(rates) { mutableStateOf(rates.clawbackDays.toString()) }
    Kicker("Rate card", Modifier.padding(top = 14.dp, bottom = 6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RateField("Per student (LKR)", base, Modifier.weight(1f))
        RateField("Early bonus (LKR)", bonus, Modifier.weight(1f))
    }
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RateField("Bonus months", months, Modifier.weight(1f))
        RateField("Clawback days", clawback, Modifier.weight(1f))
    }
    // The label and the disabled state follow ratesSaving from the caller.
    DeepButton(
        if (ratesSaving) "Saving…" else "Save rates",
        {
            // Each field falls back to the card's value when blank or unreadable; months and days
            // parse as whole numbers, so 2.5 keeps the old count.
            onSaveRates(rates.copy(
                commissionBase = base.value.toDoubleOrNull() ?: rates.commissionBase,
                commissionEarlyBonus = bonus.value.toDoubleOrNull() ?: rates.commissionEarlyBonus,
                earlyBonusMonths = months.value.toIntOrNull() ?: rates.earlyBonusMonths,
                clawbackDays = clawback.value.toIntOrNull() ?: rates.clawbackDays,
            ))
        },
        Modifier.fillMaxWidth().padding(top = 12.dp), enabled = !ratesSaving, height = 46,
    )
}

/**
 * A labelled single-line text field bound directly to the editor's state.
 */
@Composable
private fun RateField(label: String, text: MutableState<String>, modifier: Modifier) {
    Column(modifier) {
        FieldLabel(label)
        // Number keyboard; whatever is typed stays as text until save parses it.
        OutlinedTextField(
            value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(),
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Klc.orange, unfocusedBorderColor = Klc.border,
                focusedContainerColor = Klc.card, unfocusedContainerColor = Klc.card, cursorColor = Klc.orange,
            ),
        )
    }
}

// 200.0 shows as "200", 12.5 as "12.5".
private fun plain(x: Double): String = if (x % 1.0 == 0.0) x.toLong().toString() else x.toString()
