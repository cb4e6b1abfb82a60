package cz.fenlezo.mobile

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fills the order detail dialog's lazy list with its cards, products, documents and quick-state buttons.
private fun orderDetailListContent(
    detail: OrderDetail,
    quickStates: List<OrderState>,
    context: Context,
    phoneMenu: MutableState<Boolean>,
    language: AppLanguage,
    onDocument: (String) -> Unit,
    loading: Boolean,
    onChangeState: (OrderState, Boolean) -> Unit,
    showStates: MutableState<Boolean>,
    lazyColumn: LazyListScope
) {
    lazyColumn.item {
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) {
            orderDetailHeaderContent(detail, context, phoneMenu, this)
        }
    }
    lazyColumn.item {
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                Text("${paymentIcon(detail.payment)} ${I18n.t(language, "payment")}: ${detail.payment}", color = appText)
                Text("${carrierIcon(detail.carrier)} ${I18n.t(language, "carrier")}: ${detail.carrier}", color = appText)
                // A blank tracking number hides the line. A tracking URL makes it purple and
                // clickable, and without one it is plain text.
                if (detail.trackingNumber.isNotBlank()) Text(
                    "${I18n.t(language, "tracking_number")}: ${detail.trackingNumber}",
                    modifier = if (detail.trackingUrl.isNotBlank()) Modifier.clickable { openTrackingUrl(this, context, detail) } else Modifier,
                    color = if (detail.trackingUrl.isNotBlank()) appPurple else appText
                )
                HorizontalDivider(color = appBorder)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(I18n.t(language, "total"), color = appTextSecondary)
                    Text(detail.total, color = appText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // Weight is optional and is omitted when blank.
                if (detail.weight.isNotBlank()) Text("${I18n.t(language, "weight")}: ${detail.weight}", color = appTextSecondary)
            }
        }
    }
    lazyColumn.item { Text(I18n.t(language, "products"), color = appText, fontWeight = FontWeight.Bold) }
    // Products are emitted by index, so an empty product list leaves only the header.
    lazyColumn.items(detail.products.size) { index -> orderProductItem(detail.products, context, index) }
    // The documents section appears only when at least one document flag is set, so an empty
    // header and row are never shown.
    if (detail.documents.invoice || detail.documents.deliverySlip || detail.documents.carrierLabel) {
        lazyColumn.item {
            Text(I18n.t(language, "documents"), color = appText, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The strings "invoice", "delivery_slip" and "carrier_label" are passed to
                // onDocument unchanged. Any handler must match these exact keys.
                if (detail.documents.invoice) Button(onClick = remember(onDocument) { { onDocument("invoice") } }) { Text("🧾 ${I18n.t(language, "invoice")}") }
                if (detail.documents.deliverySlip) Button(onClick = remember(onDocument) { { onDocument("delivery_slip") } }) { Text("📄 ${I18n.t(language, "delivery_slip")}") }
                if (detail.documents.carrierLabel) Button(onClick = remember(onDocument) { { onDocument("carrier_label") } }) { Text("🏷 ${I18n.t(language, "carrier_label")}") }
            }
        }
    }
    // The whole quick-state section is dropped when there are no quick states.
    if (quickStates.isNotEmpty()) {
        lazyColumn.item {
            Text(I18n.t(language, "quick_states"), color = appText, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only the first three quick states get buttons here. Any further states are left
                // to the states item at the end of the list.
                quickStates.take(3).forEach { state ->
                    val selected = state.id == detail.statusId
                    // The text color is computed from the parsed background, so each state's
                    // button picks its own foreground.
                    val bg = parseStatusColor(state.color)
                    // A state's button is disabled while a change is loading and for the order's
                    // current status. The current one is marked with a check instead, so it cannot
                    // be re-sent.
                    Button(
                        onClick = remember(onChangeState, state) { { onChangeState(state, true) } },
                        enabled = !loading && !selected,
                        colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = statusButtonContentColor(bg))
                    ) { Text((if (selected) "✓ " else "") + state.name) }
                }
            }
        }
    }
    lazyColumn.item { orderDetailStatesItem(loading, language, showStates, this) }
}
