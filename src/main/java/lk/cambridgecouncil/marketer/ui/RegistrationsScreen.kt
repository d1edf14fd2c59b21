/*
 * Shows a user's registrations with queue counts and lets them open a registration, open the PT
 * queue or start a new one. RegistrationsScreen fetches data once through Api using the session
 * token and keeps it in Compose state. CountCard and RegistrationRow render that state inside
 * AppCard containers.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lk.cambridgecouncil.marketer.R
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Registration
import lk.cambridgecouncil.marketer.data.Session

@Composable
fun RegistrationsScreen(session: Session, onNew: () -> Unit, onOpen: (String) -> Unit, onPtQueue: () -> Unit) {
    // These four values start empty or zero, so the screen first renders with zero counts and no
    // rows until the fetch finishes.
    var regs by remember { mutableStateOf<List<Registration>>(emptyList()) }
    var ptCount by remember { mutableStateOf(0) }
    var pcCount by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // The Unit key runs this fetch once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        // Without a token nothing is fetched and no error is set, so the list stays empty and both
        // counts show 0.
        val token = session.token ?: return@LaunchedEffect
        // Counts are only loaded when the list loaded; a failure shows its message above the list
        try {
            regs = Api.listRegistrations(token)
            // The pair is read positionally: first feeds the PT card and second feeds the PC card.
            val q = Api.queueCounts(token); ptCount = q.first; pcCount = q.second
        } catch (e: Exception) { error = e.message ?: "Couldn't load registrations" }
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                DeepButton("ආපසු", {}, Modifier.padding(start = 16.dp).width(96.dp).height(48.dp), false, R.drawable.ic_back) {}
            }
            item {
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Only the PT card gets a click handler; the PC card keeps CountCard's null
                    // default.
                    CountCard(ptCount.toString(), "PT queue", MaterialTheme.colorScheme.primary, Modifier.weight(1f), onPtQueue)
                    CountCard(pcCount.toString(), "PC queue", MaterialTheme.colorScheme.tertiary, Modifier.weight(1f))
                }
            }
            item {
                DeepButton("පතිකා ලැයිස්තුව", {}, Modifier.padding(start = 16.dp).width(220.dp).height(46.dp), false, R.drawable.ic_pc) {}
            }
            // The error, when set, is shown as its own item after the buttons and before any rows.
            error?.let { item { Text(it, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins, modifier = Modifier.padding(horizontal = 16.dp)) } }
            // Keying by id keeps each row's identity when the list changes, and LazyColumn rejects
            // duplicate keys, so ids must be unique.
            items(regs, key = { it.id }) { r -> RegistrationRow(r, { onOpen(r.id) }) }
        }
        // This button is declared after the LazyColumn inside the Box, so it is drawn on top of
        // the list.
        DeepButton("New PC", onNew,
            Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 18.dp).width(150.dp)) {}
    }
}

@Composable
private fun CountCard(value: String, label: String, color: Color, modifier: Modifier, onClick: (() -> Unit)? = null) {
    AppCard(modifier, onClick, 15) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(value, color = color, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fredoka)
            Text(label, color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
        }
    }
}

@Composable
private fun RegistrationRow(r: Registration, onClick: () -> Unit) {
    AppCard(Modifier.padding(horizontal = 16.dp), onClick, 15) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(r.centreName, color = Klc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Poppins)
                // listOfNotNull drops a null town and a missing agreement. For example, town null,
                // ptCount 3 and hasAgreement true give "3 PT · agreement".
                Text(listOfNotNull(r.town, "${r.ptCount} PT", if (r.hasAgreement) "agreement" else null).joinToString(" · "),
                    color = Klc.textSoft, fontSize = 12.sp, fontFamily = Poppins)
            }
            StatusPill(r.status)
        }
    }
}
