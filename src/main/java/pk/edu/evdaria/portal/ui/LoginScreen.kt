/*
 * Renders the sign-in form for three roles and turns what the user types into one callback with a
 * role, a map of named fields and a keep-signed-in flag. The caller owns the `busy` and `error`
 * state and passes it in, while the typed values, the chosen tab and the checkbox live in
 * remembered state inside the composable. An incoming `prefilledToken` picks the starting tab and
 * fills the secret field, and any tab change wipes both text fields. Each role decides its field
 * labels, keyboard types, masking, map keys and footer hint.
 */
package pk.edu.evdaria.portal.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pk.edu.evdaria.portal.R

/**
 * The Material 3 opt-in covers the segmented button row. `onSignIn` is only ever called from the
 * button, which stays disabled while `busy` is true or either field is blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    prefilledToken: String? = null,
    onSignIn: (role: LoginRole, fields: Map<String, String>, remember: Boolean) -> Unit,
) {
    // A prefilled token opens the parent tab with the access code already filled in.
    val startRole = if (prefilledToken != null) LoginRole.PARENT else LoginRole.STUDENT
    // A new prefilledToken, from a link that arrives while this screen shows, switches the tab and
    // refills the field again.
    var role by remember(prefilledToken) { mutableStateOf(startRole) }
    // Not keyed on `prefilledToken`, so the checkbox choice survives a new link. The default is
    // ticked.
    var remember by remember { mutableStateOf(true) }
    // Not keyed either, so a mobile number already typed stays in place when a new token arrives.
    // Only a tab click clears it.
    var identifier by remember { mutableStateOf("") }
    // Keyed like `role`. For example, a token "X7K2" starts the parent tab with "X7K2" in the
    // access-code field. If the token later changes back to null, the key change resets this field
    // to empty and `role` to STUDENT.
    var secret by remember(prefilledToken) { mutableStateOf(prefilledToken ?: "") }

    Surface(color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))

            // Institutional crest.
            Image(
                painter = painterResource(R.drawable.crest),
                contentDescription = null,
                modifier = Modifier.size(116.dp),
            )

            Spacer(Modifier.height(18.dp))

            Text(
                "Government Graduate College",
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            Text(
                "Asghar Mall, Rawalpindi",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(30.dp))

            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Tab order and count follow the declaration order of `LoginRole`. `itemShape`
                // uses index and size so that only the outer ends of the row are rounded.
                val roles = LoginRole.entries
                // Switching tabs blanks both fields, including a prefilled token, because each
                // role's fields mean different things. The checkbox is left alone.
                roles.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = option == role,
                        onClick = {
                            role = option
                            identifier = ""
                            secret = ""
                        },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = roles.size),
                        icon = {
                            Icon(
                                imageVector = when (option) {
                                    LoginRole.STUDENT -> Icons.Outlined.School
                                    LoginRole.FACULTY -> Icons.Outlined.Person
                                    LoginRole.PARENT -> Icons.Outlined.FamilyRestroom
                                },
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                    ) { Text(option.tabLabel) }
                }
            }

            Spacer(Modifier.height(22.dp))

            // Each role signs in with a different pair of fields.
            val (identifierLabel, secretLabel) = when (role) {
                // The `when` covers every role, so adding a role to the enum forces this table,
                // and the other `when` blocks without an `else`, to be extended.
                LoginRole.STUDENT -> "Registration Number" to "CNIC / B-Form Number"
                LoginRole.FACULTY -> "College Email" to "Password"
                LoginRole.PARENT -> "Registered Mobile Number" to "Access Code"
            }

            OutlinedTextField(
                value = identifier,
                onValueChange = { identifier = it },
                label = { Text(identifierLabel) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (role) {
                        // The identifier keyboard is email for faculty, phone for parents, and
                        // plain text for students' registration numbers.
                        LoginRole.FACULTY -> KeyboardType.Email
                        LoginRole.PARENT -> KeyboardType.Phone
                        else -> KeyboardType.Text
                    },
                ),
            )

            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = secret,
                onValueChange = { secret = it },
                label = { Text(secretLabel) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (role == LoginRole.FACULTY) {
                    // Only the faculty password is masked. The CNIC/B-Form number and the access
                    // code show in clear text.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (role) {
                        // Students get a numeric keypad for the CNIC/B-Form secret. Faculty and
                        // parents get a text keyboard.
                        LoginRole.STUDENT -> KeyboardType.Number
                        else -> KeyboardType.Text
                    },
                ),
            )

            Spacer(Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This local flag is passed unchanged as the third argument of `onSignIn`.
                Checkbox(checked = remember, onCheckedChange = { remember = it })
                Column(modifier = Modifier.padding(start = 2.dp)) {
                    Text("Keep me signed in", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Leave unticked on a shared phone.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Whatever non-null message the caller supplies is shown as-is above the button.
            // Passing null removes the box and its spacing.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        error,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }

            Spacer(Modifier.height(18.dp))

            // The enabled check uses `isNotBlank` on the raw text, so a field holding only spaces
            // keeps the button disabled. Any value that passes still has content after trimming.
            Button(
                onClick = {
                    val fields = when (role) {
                        // The keys here are the contract with `onSignIn`. Renaming one changes
                        // what the receiver sees. The student secret is trimmed, so "
                        // 3520112345671 " is sent as "3520112345671".
                        LoginRole.STUDENT -> mapOf(
                            "registration_no" to identifier.trim(),
                            "secret" to secret.trim(),
                        )
                        // The password is sent untrimmed, unlike every other value, so leading or
                        // trailing spaces stay part of it.
                        LoginRole.FACULTY -> mapOf(
                            "email" to identifier.trim(),
                            "password" to secret,
                        )
                        // The token may come from `prefilledToken` or from typing, and both are
                        // trimmed the same way before sending.
                        LoginRole.PARENT -> mapOf(
                            "phone" to identifier.trim(),
                            "token" to secret.trim(),
                        )
                    }
                    onSignIn(role, fields, remember)
                },
                enabled = !busy && identifier.isNotBlank() && secret.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) {
                // While `busy`, the spinner and "Signing in…" replace the label inside the same
                // disabled button. This keeps its 52 dp height and stops repeat taps.
                if (busy) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        Text("Signing in…")
                    }
                } else {
                    Text("Sign in")
                }
            }

            Spacer(Modifier.height(28.dp))

            Text(
                when (role) {
                    // The footer hint follows the selected tab and is recomputed on every tab
                    // switch.
                    LoginRole.STUDENT -> "Enter the CNIC or B-Form number the college holds on file."
                    LoginRole.FACULTY -> "Use the password the college office issued you."
                    LoginRole.PARENT -> "Open the access link the college sent to fill this automatically, then enter your registered number."
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // Bottom padding lets the hint scroll clear of the screen edge inside the scrolling
            // column.
            Spacer(Modifier.height(40.dp))
        }
    }
}
