package cz.fenlezo.mobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

// Lets the user pick a new order state and choose whether the customer gets an e-mail.
@Composable
fun StatePickerDialog(
    language: AppLanguage,
    currentId: Long,
    states: List<OrderState>,
    onDismiss: () -> Unit,
    onConfirm: (OrderState, sendEmail: Boolean) -> Unit,
) {
    // Starts on the order's current state. If currentId matches no state, nothing is selected and
    // OK stays disabled until the user picks one. The remember has no keys, so a later change to
    // states or currentId keeps the earlier pick.
    var selected by remember { mutableStateOf(states.firstOrNull { it.id == currentId }) }
    // Confirmation e-mail toggle, off by default.
    var sendEmail by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(I18n.t(language, "select_state")) },
        text = {
            LazyColumn {
                items(states) { state ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Matches by id, not by object, so an equal-id copy still shows as
                        // selected.
                        RadioButton(
                            selected = selected?.id == state.id,
                            onClick = { selected = state },
                        )
                        Text(state.name)
                    }
                }
                // The e-mail toggle is the last list item, so it scrolls with the states and sits
                // after all of them.
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = sendEmail,
                            onCheckedChange = { sendEmail = it },
                        )
                        Text(I18n.t(language, "send_email"))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    selected?.let { onConfirm(it, sendEmail) }
                },
                enabled = selected != null,
            ) {
                Text(I18n.t(language, "ok"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(I18n.t(language, "cancel")) }
        },
    )
}
