/*
 * Renders the form for a new monthly goal as one lazy list item, reading and writing the caller's
 * mutable states so that edits show up outside this class too. The visit, conversion and student
 * sliders feed each other: conversion is worked out from captured over visited rather than stored.
 * Save builds an active Goal, puts it ahead of the existing goals, hands that list with the store
 * to persist, and then clears the editing flag. Cancel only clears the flag, so the edited values
 * stay in the states.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

internal class GoalsScreenItem(
    private val eName: MutableState<String>,
    private val eVis: MutableIntState,
    private val eCap: MutableIntState,
    private val eStu: MutableIntState,
    private val store: GoalsStore,
    private val editing: MutableState<Boolean>,
    private val goals: MutableState<List<Goal>>,
) {
    /**
     * Its receiver is LazyItemScope, so it can only be called from inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(Modifier.padding(horizontal = 18.dp)) {
            Text(
                "Aim for a month — we’ll track your visits toward it.",
                color = Klc.textSoft,
                fontSize = 12.5.sp,
                fontFamily = Poppins,
            )
            Spacer(Modifier.height(14.dp))
            FieldLabel("Goal name")
            BasicTextField(
                eName.value, { eName.value = it }, singleLine = true,
                textStyle = TextStyle(color = Klc.text, fontSize = 14.sp, fontFamily = Poppins),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Klc.card).border(1.5.dp, Klc.border, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
            )
            // Moving this slider leaves the captured count as it is, so the shown percentage
            // shifts: 10 captured of 40 shows 25%, and raising the visits to 50 shows 20%.
            GoalSlider("My centres", eVis.intValue, 0, 200, null) { eVis.intValue = it }
            // With zero visits this shows 0% instead of dividing by zero; 7 of 40 gives 17.5,
            // which rounds to 18.
            val pctNow = if (eVis.intValue > 0) (eCap.intValue * 100.0 / eVis.intValue).roundToInt() else 0
            // Choosing 33% with 40 visits gives 13.2, so 13 are captured. That count reads back as
            // 32.5, which rounds to 33, so the slider stays where it was put.
            GoalSlider("Conversion rate", pctNow, 0, 100, center = 63, unit = "%") {
                // Turn the chosen percentage back into a captured-centre count.
                eCap.intValue = (eVis.intValue * it / 100.0).roundToInt().coerceIn(0, eVis.intValue)
            }
            Text("= ${eCap.intValue} captured centres", color = Klc.textFaint, fontSize = 11.sp, fontFamily = Poppins,
                modifier = Modifier.padding(top = 4.dp))
            GoalSlider("Students per centre", eStu.intValue, 0, 120, null) { eStu.intValue = it }
            Spacer(Modifier.height(15.dp))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Klc.orangeSoft)
                .padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Target monthly earnings",
                    Modifier.weight(1f), color = Klc.orangeStrong, fontSize = 11.5.sp, fontWeight = FontWeight.Medium, fontFamily = Poppins)
                // The earnings figure uses only the visits and the students per centre, not the
                // captured count.
                Text("LKR ${money(goalMonthly(eVis.intValue, eStu.intValue))}",
                    color = Klc.orangeStrong, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fredoka)
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlineBtn("Cancel", { editing.value = false }, modifier = Modifier.weight(1f))
                GreenButton("Save goal", {
                    // A blank name falls back to "Goal", and captured is clamped to the visits
                    // once more before saving.
                    val g = Goal(System.currentTimeMillis(),
                        name = eName.value.trim().ifEmpty { "Goal" },
                        visited = eVis.intValue, captured = eCap.intValue.coerceAtMost(eVis.intValue),
                        studentsPer = eStu.intValue, status = GoalStatus.ACTIVE)
                    // The new goal goes first, and the earlier goals follow in their old order.
                    val next = listOf(g) + goals.value
                    goals.persist(store, next)
                    // The form closes only after persist has returned.
                    editing.value = false
                }, Modifier.weight(1f))
            }
        }
    }
}
