/*
 * Holds the shared look of the app: colour constants, the two font families, money formatting and
 * small composable building blocks used across the screens. The filled buttons (DeepButton,
 * GreenButton) both go through the private FilledBtn, and it and OutlineBtn lay out their label
 * with BtnRow, so a change there alters every button. StatusPill and SolidPill both end in
 * SoftPill. Cards come as AppCard, whose content is a padded Column, and CCard, whose content is
 * centred.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lk.cambridgecouncil.marketer.R

/** The app's colours: a warm light palette with orange as the accent. */
object Klc {
    val bg = Color(0xFFF6F3EC)
    val card = Color(0xFFFFFFFF)
    val white = Color(0xFFFFFFFF)
    val border = Color(0xFFE4DFD3)
    val track = Color(0xFFECE7DC)
    val tile = Color(0xFFF3EFE6)
    val text = Color(0xFF1F1B16)
    val textSoft = Color(0xFF6B6B6B)
    val textFaint = Color(0xFF9A9384)
    val ink3 = Color(0xFF5A5A5A)
    val inkSerif = Color(0xFF3B2A22)
    val orange = Color(0xFFFE8026)
    val orangeStrong = Color(0xFFF7501A)
    /**
     * An alias: it is the same Color as orangeStrong.
     */
    val primary = orangeStrong
    val orangeSoft = Color(0xFFFFEBDC)
    val tintOrange = Color(0xFFFFF2E8)
    val info = Color(0xFF1E88C4)
    val infoSoft = Color(0xFFE3F1FA)
    val lavenderSoft = Color(0xFFF2EFFF)
    val success = Color(0xFF2D7A3E)
    val successSoft = Color(0xFFE2F1E4)
    val warning = Color(0xFFB26A00)
    val warningSoft = Color(0xFFFDF0D6)
    val danger = Color(0xFFC62828)
    val redLive = Color(0xFFE53935)
}

/**
 * Only regular and bold files are given. Weights used elsewhere, such as SemiBold and Medium, have
 * no file of their own and are resolved from these two.
 */
val Poppins = FontFamily(Font(R.font.poppins_regular), Font(R.font.poppins_bold, FontWeight.Bold))
/**
 * One SemiBold file, which matches Display, since Display always asks for SemiBold.
 */
val Fredoka = FontFamily(Font(R.font.fredoka, FontWeight.SemiBold))

/** An amount with thousands separators and no decimals, e.g. 1750.0 gives "1,750"; callers add "LKR ". */
fun money(x: Number): String = "%,.0f".format(x.toDouble())
/**
 * The top-level money(Number) and this extension would both compile to a static money(Number) in
 * the same file class. The distinct JVM name keeps the two signatures from clashing.
 */
@JvmName("moneyOf") fun Number.money(): String = money(this)

/** A heading in the display face. */
@Composable
fun Display(
    text: String, size: Int = 18, modifier: Modifier = Modifier, color: Color = Klc.text,
    italic: Boolean = false,
) {
    // The text is always SemiBold Fredoka; italic only changes the style flag.
    Text(
        text, modifier, color = color, fontSize = size.sp, fontFamily = Fredoka,
        fontWeight = FontWeight.SemiBold, fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
    )
}

/** A rounded outlined card; clickable when onClick is given. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, padding: Int = 16,
    containerColor: Color = Klc.card, outline: Color = Klc.border, content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // clip runs before clickable, so the ripple follows the rounded corners. With no onClick, no
    // clickable modifier is added, and the card takes no taps or focus.
    Surface(
        modifier.clip(shape).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape, color = containerColor, contentColor = Klc.text, border = BorderStroke(1.dp, outline),
    ) { Column(Modifier.padding(padding.dp), content = content) }
}

/**
 * A 36dp circle filled with bg, with its content centred.
 */
@Composable
fun IconDisc(bg: Color, content: @Composable () -> Unit) {
    Box(Modifier.size(36.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) { content() }
}

/** A route or visit status, coloured by its state. */
@Composable
fun StatusPill(status: String) {
    // The status is upper-cased and spaces become underscores before matching, so "In progress"
    // and "IN_PROGRESS" pick the same colours. Any value not listed falls to the warning pair.
    val (bg, fg) = when (status.uppercase().replace(' ', '_')) {
        "IN_PROGRESS" -> Klc.infoSoft to Klc.info
        "COMPLETED", "APPROVED", "VISITED" -> Klc.successSoft to Klc.success
        "CANCELLED" -> Klc.tile to Klc.danger
        else -> Klc.warningSoft to Klc.warning
    }
    // The pill shows the status string as given, not the normalised form used for matching.
    SoftPill(status, bg, fg)
}

@Composable
fun SoftPill(text: String, bg: Color = Klc.tile, fg: Color = Klc.textSoft) {
    // A 999dp corner radius exceeds half of any pill height, so the ends are always fully round.
    Text(
        text, Modifier.clip(RoundedCornerShape(999.dp)).background(bg).padding(horizontal = 9.dp, vertical = 3.dp),
        color = fg, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins, maxLines = 1,
    )
}

/**
 * The colour fills the pill and the text is white.
 */
@Composable
fun SolidPill(text: String, color: Color) = SoftPill(text, color, Klc.white)

@Composable
fun KlcProgress(progress: Float, color: Color, modifier: Modifier = Modifier) {
    LinearProgressIndicator(
        progress = { progress }, modifier = modifier.height(6.dp).clip(RoundedCornerShape(3.dp)),
        color = color, trackColor = Klc.track,
    )
}

/** A small spaced label above a section. */
@Composable
fun Kicker(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier, color = Klc.textSoft, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp, fontFamily = Poppins,
    )
}

@Composable
fun FieldLabel(text: String, required: Boolean = false) {
    Row(Modifier.padding(start = 2.dp, bottom = 5.dp)) {
        Text(text, color = Klc.textSoft, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Poppins)
        // A required field gets a red asterisk after its label.
        if (required) Text(" *", color = Klc.danger, fontSize = 12.sp, fontFamily = Poppins)
    }
}

@Composable
fun OutlineBtn(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Klc.text,
    icon: @Composable () -> Unit = {},
) {
    // OutlineBtn has a fixed 44dp height and an outlined border. Its label goes through the same
    // BtnRow as the filled buttons.
    OutlinedButton(
        onClick, modifier.height(44.dp), shape = RoundedCornerShape(13.dp), border = BorderStroke(1.dp, Klc.border),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Klc.card, contentColor = color),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) { BtnRow(text, icon) }
}

/** The main filled button; iconRes, icon and content all show before the text. */
@Composable
fun DeepButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
    iconRes: Int? = null, height: Int = 50, icon: @Composable () -> Unit = {}, content: @Composable () -> Unit = {},
) {
    // The slot given to FilledBtn draws the drawable resource at 18dp, then icon, then content.
    // All of these sit before the text in BtnRow's row.
    FilledBtn(text, onClick, modifier, enabled, height, Klc.orangeStrong) {
        iconRes?.let { Icon(painterResource(it), null, Modifier.size(18.dp)) }
        icon()
        content()
    }
}

/**
 * The same path as DeepButton in the success colour, without the iconRes or content slots.
 */
@Composable
fun GreenButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
    height: Int = 48, icon: @Composable () -> Unit = {},
) = FilledBtn(text, onClick, modifier, enabled, height, Klc.success, icon)

@Composable
private fun FilledBtn(
    text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, height: Int, color: Color,
    icon: @Composable () -> Unit,
) {
    // When disabled, the button turns to the track fill with faint text, whatever colour was
    // passed. An example is sign-in while its fields are empty.
    Button(
        onClick, modifier.height(height.dp), enabled, RoundedCornerShape(14.dp),
        ButtonDefaults.buttonColors(
            containerColor = color, contentColor = Klc.white,
            disabledContainerColor = Klc.track, disabledContentColor = Klc.textFaint,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) { BtnRow(text, icon) }
}

@Composable
private fun BtnRow(text: String, icon: @Composable () -> Unit) {
    // An empty icon lambda emits no child, so spacedBy adds no gap and the text sits alone.
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        // maxLines = 1 keeps long labels on one line within the fixed button height.
        Text(text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins, maxLines = 1)
    }
}

/** A plain card with a minimum height, its content centred. */
@Composable
fun CCard(minHeight: Int, content: @Composable () -> Unit) {
    // Surface passes its minimum size down to its content. The inner Box is therefore at least
    // minHeight tall, and centring happens across the whole card.
    Surface(
        Modifier.fillMaxWidth().heightIn(min = minHeight.dp), shape = RoundedCornerShape(16.dp),
        color = Klc.card, border = BorderStroke(1.dp, Klc.border),
    ) { Box(contentAlignment = Alignment.Center) { content() } }
}

@Composable
fun CardText(text: String, size: Int, weight: FontWeight) {
    Text(text, color = Klc.text, fontSize = size.sp, fontWeight = weight, fontFamily = Poppins)
}

/** A named icon (e.g. "inbox") in the given tint. */
@Composable
fun Icon2D(name: String, tint: Color, size: Dp) {
    // Only "inbox" has a matching icon; every other name shows the outlined circle.
    Icon(if (name == "inbox") Icons.Outlined.Inbox else Icons.Outlined.Circle, null, Modifier.size(size), tint)
}

/** A back button beside a title with a small eyebrow line above it. */
@Composable
fun SubHeader(title: String, eyebrow: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // clip, border and the ripple all use the same 13dp rounded shape, so the back box keeps
        // one outline.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(Klc.card)
                .border(1.dp, Klc.border, RoundedCornerShape(13.dp)).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp), Klc.orange) }
        Spacer(Modifier.width(12.dp))
        // The weighted column takes the width left after the 44dp back box and the 12dp spacer.
        Column(Modifier.weight(1f)) {
            Kicker(eyebrow)
            Display(title, 23, color = Klc.inkSerif, italic = true)
        }
    }
}
