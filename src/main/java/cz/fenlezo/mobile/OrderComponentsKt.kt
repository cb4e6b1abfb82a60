package cz.fenlezo.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows one order's detail. Swipe direction decides navigation: a net rightward drag calls
 * onPrevious, a net leftward drag calls onNext, and a zero net drag calls neither.
 */
@Composable
fun OrderDetailDialog(
    language: AppLanguage,
    detail: OrderDetail,
    states: List<OrderState>,
    quickStates: List<OrderState>,
    loading: Boolean,
    onDismiss: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onChangeState: (OrderState, Boolean) -> Unit,
    onDocument: (String) -> Unit
) {
    // The state holder itself is kept, not just the delegated value, so orderDetailItems and
    // applyPickedState can open or close the state picker.
    val showStatesState = remember { mutableStateOf(false) }
    var showStates by showStatesState
    // Kept as a holder for the same reason: orderDetailItems and callPhone both receive it.
    val phoneMenuState = remember { mutableStateOf(false) }
    var phoneMenu by phoneMenuState
    // Swipe distance is reset whenever another order is shown
    var dragTotal by remember(detail.id) { mutableStateOf(0f) }
    // Read here during composition because a composition local cannot be read inside the click
    // lambdas that use it.
    val context = androidx.compose.ui.platform.LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { OrderDetailCloseButton(onDismiss, language) },
        title = {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text("#${detail.reference}", fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    Text(detail.shopName, color = appTextSecondary, fontSize = 12.sp)
                }
                StatusBadge(detail.status, detail.statusColor)
            }
        },
        text = {
            LazyColumn(
                modifier = Modifier.pointerInput(detail.id) {
                    // A horizontal swipe moves to the previous or next order
                    detectHorizontalDragGestures(
                        onDragStart = { dragTotal = 0f },
                        onDragEnd = {
                            if (dragTotal > 0f) onPrevious() else if (dragTotal < 0f) onNext()
                            dragTotal = 0f
                        },
                        onHorizontalDrag = { _, dragAmount -> dragTotal += dragAmount }
                    )
                },
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) { orderDetailItems(detail, quickStates, context, phoneMenuState, language, onDocument, loading, onChangeState, showStatesState, this) }
        },
        containerColor = appBackground,
        titleContentColor = appText,
        textContentColor = appText
    )

    // The phone menu opens as a second dialog on top of the detail dialog.
    if (phoneMenu) {
        // The empty confirm button means the menu closes only by dismissing it or through its own
        // actions.
        AlertDialog(
            onDismissRequest = { phoneMenu = false },
            confirmButton = {},
            title = { Text(detail.phone) },
            text = {
                Column {
                    Button(onClick = { callPhone(context, detail, phoneMenuState) }, modifier = Modifier.fillMaxWidth()) { Text(I18n.t(language, "call")) }
                    // Copying closes the menu right away, so the menu never stays open after a
                    // copy.
                    Button(onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("phone", detail.phone))
                        phoneMenu = false
                    }, modifier = Modifier.fillMaxWidth()) { Text(I18n.t(language, "copy_phone")) }
                }
            }
        )
    }

    // The picker is given the current status id; its confirm result goes through applyPickedState
    // with the picker's own state holder.
    if (showStates) {
        StatePickerDialog(
            language = language,
            currentId = detail.statusId,
            states = states,
            onDismiss = { showStates = false },
            onConfirm = { st, email -> applyPickedState(onChangeState, showStatesState, st, email) }
        )
    }
}
