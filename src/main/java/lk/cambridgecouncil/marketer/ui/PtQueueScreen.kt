/*
 * Shows the queue of teachers waiting for a mobile marketer and lets the user add one.
 * PtQueueScreen keeps four remembered states (queue, loading, error, showAdd), loads the queue
 * once through refreshQueue using the session token, and draws one card per queued teacher. The
 * floating button sets showAdd, which shows QueueTeacherDialog. The dialog's Add calls
 * Api.queuePt, and on success it closes the dialog and reloads the queue through the same refresh
 * path. A failed add writes its message into the error state shown above the list.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.QueuedPt
import lk.cambridgecouncil.marketer.data.Session

@Composable
fun PtQueueScreen(session: Session, onBack: () -> Unit, onPlanRoute: () -> Unit = {}) {
    // These states survive recomposition. loading starts true so the empty-queue card cannot
    // appear before the first load has had a chance to run.
    val queue = remember { mutableStateOf<List<QueuedPt>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val showAdd = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The token is read from the session on each composition. While it is null, both refresh and
    // the add handler do nothing.
    val token = session.token

    // A local function, so the initial load and the dialog's success path share one reload. It
    // hands loading, queue and error to refreshQueue to update.
    fun refresh() {
        if (token == null) return
        refreshQueue(token, scope, loading, queue, error)
    }
    // With a Unit key the effect runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // header
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A 44 dp clickable box, so the back target is larger than the 24 dp chevron drawn
                // inside it.
                Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.ChevronLeft, contentDescription = "Back", tint = Klc.orange, modifier = Modifier.size(24.dp))
                }
                Display("Teachers waiting", size = 19, modifier = Modifier.weight(1f))
            }
            // The bar is drawn only while loading is true.
            if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp), color = Klc.orange, trackColor = Klc.track)
            // Shown whenever error is non-null. The add handler's catch block sets it, and it
            // stays until something sets it back to null.
            error.value?.let { Text(it, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) }

            // The 96 dp bottom padding lets the last card scroll clear of the floating "Queue
            // teacher" button overlaid at the bottom end.
            LazyColumn(Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 4.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    Text("Teachers waiting for a mobile marketer", fontSize = 12.5.sp, fontFamily = Poppins, color = Klc.ink3)
                }
                // Requiring loading to be false keeps this card hidden while a load is in
                // progress, even though the list is still empty.
                if (!loading.value && queue.value.isEmpty()) {
                    item { CCard(minHeight = 120) { CardText("Queue is empty — tap \u201CQueue teacher\u201D to hold a teacher until a van is available.", size = 13, weight = FontWeight.Medium) } }
                }
                // Keying by id keeps each card tied to its teacher across reloads. Compose rejects
                // duplicate keys, so ids must be unique within the list.
                items(queue.value, key = { it.id }) { q ->
                    CCard(minHeight = 30) {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp)) {
                            Box(modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Klc.tintOrange),
                                contentAlignment = Alignment.Center) {
                                // The position is the item's index in the current list plus one,
                                // so the third entry shows 3.
                                Text("${queue.value.indexOf(q) + 1}", fontSize = 14.sp, fontFamily = Poppins, fontWeight = FontWeight.ExtraBold, color = Klc.orange)
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                CardText(q.fullName, size = 14, weight = FontWeight.Bold)
                                // Null fields are dropped before joining. Mobile "0771" with
                                // subjects "Maths" shows "0771 · Maths", mobile only shows just
                                // the number, and with both null the joined text is empty, so a
                                // dash is shown instead.
                                Text(listOfNotNull(q.mobileNo, q.subjects).joinToString(" · ").ifEmpty { "—" }, fontSize = 11.sp, fontFamily = Poppins, color = Klc.ink3, maxLines = 1)
                            }
                            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Every row calls the same onPlanRoute, with no argument
                                // identifying the teacher.
                                DeepButton("Plan route", onPlanRoute, height = 34)
                            }
                        }
                    }
                }
            }
        }
        // Placed in the outer Box after the Column, so it draws on top of the list at the bottom
        // end.
        DeepButton("Queue teacher", onClick = { showAdd.value = true }, icon = { Icon(Icons.Filled.Add, null, Modifier.size(18.dp), tint = Klc.white) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 18.dp, bottom = 18.dp))
    }

    // The dialog stays open if the add fails. It closes only after the server accepts the teacher,
    // and then the list is reloaded from the server; each row shows its place in that list.
    if (showAdd.value) QueueTeacherDialog(onDismiss = { showAdd.value = false }, onAdd = { name, mobile, subj ->
        if (token != null) scope.launch {
            // The server call happens first. showAdd and refresh run only if queuePt returns
            // without throwing.
            try {
                Api.queuePt(token, name, mobile, subj)
                showAdd.value = false
                refresh()
            } catch (e: Exception) { error.value = e.message }
        }
    })
}

/**
 * The field states are remembered inside the dialog, so they start empty each time the dialog
 * enters composition.
 */
@Composable
internal fun QueueTeacherDialog(onDismiss: () -> Unit, title: String = "Queue teacher", onAdd: (String, String?, String?) -> Unit) {
    val name = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val subjects = remember { mutableStateOf("") }
    // Add does nothing while the name is blank. The name is trimmed. Blank mobile or subjects are
    // passed as null, and non-blank ones are passed as typed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontFamily = Poppins, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Teacher name *") }, singleLine = true)
                OutlinedTextField(mobile.value, { mobile.value = it }, label = { Text("Mobile (optional)") }, singleLine = true)
                OutlinedTextField(subjects.value, { subjects.value = it }, label = { Text("Subjects (optional)") }, singleLine = true)
            }
        },
        confirmButton = { TextButton({ if (name.value.isNotBlank()) onAdd(name.value.trim(),
            mobile.value.takeIf { it.isNotBlank() }, subjects.value.takeIf { it.isNotBlank() }) }) { Text("Add") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        containerColor = Klc.card,
    )
}
