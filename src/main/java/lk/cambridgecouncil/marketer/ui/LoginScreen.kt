/*
 * Renders the sign-in form and runs the login request. Pressing Sign in clears the old error,
 * marks the form busy and launches a coroutine that calls Api.marketerLogin. On success the
 * coroutine saves the token and marketer into the session and then calls onLoggedIn. Any exception
 * becomes the red error line, and busy is reset once the attempt ends either way.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.Session

/** Sign-in form: username and password through Api.marketerLogin; the session keeps the result. */
@Composable
fun LoginScreen(session: Session, onLoggedIn: () -> Unit) {
    // Trimmed on every change, so a leading or trailing space vanishes as soon as it is typed.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // null means no error line is drawn; a failed attempt fills it and the next press clears it.
    var err by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so leaving the screen cancels a login that is still
    // in flight.
    val scope = rememberCoroutineScope()
    val colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Klc.orange, unfocusedBorderColor = Klc.border,
        focusedContainerColor = Klc.card, unfocusedContainerColor = Klc.card, cursorColor = Klc.orange
    )

    Column(
        Modifier.fillMaxSize().background(Klc.bg).padding(horizontal = 24.dp, vertical = 60.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Display("Sign in", 28, Modifier, Klc.text)
        Text("Marketer account", color = Klc.textSoft, fontSize = 14.sp, fontFamily = Poppins)
        FieldLabel("Username", required = true)
        OutlinedTextField(username, { username = it.trim() }, Modifier.fillMaxWidth(), singleLine = true,
            shape = RoundedCornerShape(12.dp), colors = colors)
        FieldLabel("Password", required = true)
        // The password is kept exactly as typed, with no trimming.
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(12.dp), colors = colors)
        if (err != null) Text(err!!, color = Klc.danger, fontSize = 13.sp, fontFamily = Poppins)
        // No request goes out while either field is empty or one is in flight.
        DeepButton(
            text = if (busy) "Signing in…" else "Sign in",
            onClick = {
                err = null; busy = true
                scope.launch {
                    // The finally block runs after success as well, so busy is reset even when
                    // onLoggedIn has already moved away from the screen.
                    try {
                        val (token, marketer) = Api.marketerLogin(username, password)
                        // The session is saved before onLoggedIn, so whatever that callback opens
                        // can already read the token.
                        session.save(token, marketer)
                        onLoggedIn()
                    } catch (e: Exception) {
                        // An exception with no message falls back to a generic text rather than
                        // showing an empty line.
                        err = e.message ?: "Sign-in failed"
                    } finally { busy = false }
                }
            },
            enabled = !busy && username.isNotEmpty() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
