/*
 * Collects details for a new partner centre and saves them as a draft registration. Each field is
 * kept in remembered state and edited through a RegField row. Pressing "Create draft" builds a
 * PcProspect and calls Api.createRegistration on a coroutine. The submitting flag disables the
 * button while that call runs. A failure shows its message above the button, and a success calls
 * onDone.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.PcProspect
import lk.cambridgecouncil.marketer.data.Session

/**
 * onCancel defaults to onDone, so a caller that passes only onDone leaves the screen the same way
 * on Cancel and on success. visitId is passed straight through to createRegistration.
 */
@Composable
fun NewRegistrationScreen(
    session: Session,
    onDone: () -> Unit,
    onCancel: () -> Unit = onDone,
    prefillName: String = "",
    prefillPhone: String = "",
    visitId: String? = null
) {
    // The remember calls have no keys, so prefillName and prefillPhone only seed the first
    // composition; later changes to those parameters do not reset what the user typed.
    var name by remember { mutableStateOf(prefillName) }
    var local by remember { mutableStateOf("") }
    var town by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf(prefillPhone) }
    var email by remember { mutableStateOf("") }
    // submitting drives both the button label and its enabled state, so a second tap cannot start
    // a second request while one is running.
    var submitting by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        // topbar
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Cancel", color = Klc.orange, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = Poppins,
                modifier = Modifier.clickable { onCancel() }.padding(4.dp))
            Display("New partner centre", 18, Modifier.weight(1f).padding(end = 44.dp), Klc.text)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Kicker("Centre details", Modifier.padding(start = 2.dp, top = 2.dp))
            // Centre name is the only required field, and the button stays disabled until it holds
            // a non-blank value.
            RegField("Centre name", name, { name = it }, required = true)
            RegField("Public / local name", local, { local = it })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.Top) {
                RegField("Town", town, { town = it }, modifier = Modifier.weight(1f))
                RegField("Public phone", phone, { phone = it }, modifier = Modifier.weight(1f), keyboard = KeyboardType.Phone)
            }
            RegField("Address", address, { address = it })
            RegField("Public email", email, { email = it }, keyboard = KeyboardType.Email)
            // err is cleared when a new submit starts, so an old message disappears as soon as the
            // user retries.
            if (err != null) Text(err!!, color = Klc.danger, fontSize = 12.5.sp, fontFamily = Poppins)
            Spacer(Modifier.height(4.dp))
            // When session.token is null, the click returns early and does nothing: no error is
            // set and submitting stays false.
            DeepButton(
                text = if (submitting) "Saving…" else "Create draft",
                onClick = {
                    val tok = session.token ?: return@DeepButton
                    err = null; submitting = true
                    scope.launch {
                        // The finally block resets submitting after both success and failure,
                        // which re-enables the button.
                        try {
                            // Only centreName is trimmed. Each optional field that is blank
                            // becomes null, so a town of "  " is sent as null, but " Kandy" is
                            // sent unchanged with its leading space.
                            val prospect = PcProspect(
                                centreName = name.trim(),
                                localName = local.ifBlank { null },
                                town = town.ifBlank { null },
                                address = address.ifBlank { null },
                                publicPhone = phone.ifBlank { null },
                                publicEmail = email.ifBlank { null }
                            )
                            Api.createRegistration(tok, prospect, visitId)
                            // onDone runs only when createRegistration returns without throwing.
                            onDone()
                        } catch (e: Exception) {
                            // If the exception has no message, err stays null and no error line
                            // appears.
                            err = e.message
                        } finally { submitting = false }
                    }
                },
                enabled = !submitting && name.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Shows a label above a single-line outlined text field. The modifier goes on the wrapping Column,
 * so a Row weight sizes the label and the field together, while the field itself fills that
 * Column's width.
 */
@Composable
private fun RegField(label: String, value: String, onChange: (String) -> Unit,
                     modifier: Modifier = Modifier, required: Boolean = false,
                     keyboard: KeyboardType = KeyboardType.Text) {
    Column(modifier) {
        FieldLabel(label, required = required)
        // singleLine is always true, so multi-line input such as a long address stays on one
        // scrolling line.
        OutlinedTextField(
            value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Klc.orange, unfocusedBorderColor = Klc.border,
                focusedContainerColor = Klc.card, unfocusedContainerColor = Klc.card,
                cursorColor = Klc.orange
            )
        )
    }
}
