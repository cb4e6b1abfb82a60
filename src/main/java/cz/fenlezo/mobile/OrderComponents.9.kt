package cz.fenlezo.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Close button of the order detail dialog.
@Composable
private fun OrderDetailCloseButton(onDismiss: () -> Unit, language: AppLanguage) {
    TextButton(onClick = onDismiss) {
        Text(I18n.t(language, "close"))
    }
}

// Hides the phone menu and opens the dialer with the customer's phone number.
private fun dialCustomerPhone(context: Context, detail: OrderDetail, phoneMenu: MutableState<Boolean>) {
    phoneMenu.value = false
    // Encoding the number keeps characters such as '#' or spaces from breaking the tel: URI.
    // ACTION_DIAL only fills in the dialer and places no call.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(detail.phone))))
}

// Hides the state picker and passes the chosen state on.
private fun changeOrderState(
    onChangeState: (OrderState, Boolean) -> Unit,
    showStates: MutableState<Boolean>,
    st: OrderState,
    email: Boolean
) {
    showStates.value = false
    onChangeState(st, email)
}

@Composable
fun StatePickerDialog(
    language: AppLanguage,
    currentId: Long,
    states: List<OrderState>,
    onDismiss: () -> Unit,
    onConfirm: (OrderState, Boolean) -> Unit
) {
    // Preselect the current state, falling back to the first one.
    var selected by remember { mutableStateOf(states.firstOrNull { it.id == currentId } ?: states.firstOrNull()) }
    // Status emails are sent unless the user unticks the box.
    var sendEmail by remember { mutableStateOf(true) }

    // With an empty states list nothing is selected, so Save does nothing. Confirming never calls
    // onDismiss, so the caller has to close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { selected?.let { onConfirm(it, sendEmail) } }) {
                Text(I18n.t(language, "save_status"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(I18n.t(language, "close"))
            }
        },
        title = {
            Text(I18n.t(language, "choose_status"))
        },
        text = {
            LazyColumn {
                items(states) { st ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected = st },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Matching by id keeps the right button marked even if the list holds new
                        // instances of the remembered state. The preselection itself is computed
                        // only once, so later changes to currentId or states do not move it.
                        RadioButton(selected = selected?.id == st.id, onClick = { selected = st })
                        Text(st.name)
                    }
                }
                // The email checkbox is the last list item, so it scrolls with the states.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { sendEmail = !sendEmail },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = sendEmail, onCheckedChange = { sendEmail = it })
                        Text(
                            text = I18n.t(language, "send_status_email"),
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                }
            }
        }
    )
}
