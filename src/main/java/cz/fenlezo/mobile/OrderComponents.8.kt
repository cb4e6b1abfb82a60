package cz.fenlezo.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.orderDetailCardContent(
    detail: OrderDetail,
    context: Context,
    phoneMenu: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
    ) {
        Text(detail.customer, color = appText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (detail.phone.isNotBlank()) {
            // Remembered without keys, so this handler keeps the phoneMenu state from the first
            // composition.
            val onPhoneClick = remember { { phoneMenu.value = true } }
            Text("☎ ${detail.phone}", color = appPurple, modifier = Modifier.clickable(onClick = onPhoneClick))
        }
        if (detail.email.isNotBlank()) Text("✉ ${detail.email}", color = appTextSecondary)
        if (detail.address.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            // Keyed on context and detail so that showing another order rebuilds the handler and
            // opens that order's address.
            val onAddressClick = remember(context, detail) { { openAddress(context, detail) } }
            Text(
                detail.address,
                color = appTextSecondary,
                modifier = Modifier.clickable(onClick = onAddressClick),
            )
        }
    }
}

// Failures (e.g. no app able to handle the intent) are ignored.
private fun openAddress(context: Context, detail: OrderDetail) {
    runCatching {
        // The 0,0 coordinates with a q parameter ask the map app to search for the address text.
        // Uri.encode escapes spaces, commas and '&' so the address cannot break the query.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(detail.address)}")))
    }
}

/**
 * Any failure to start the activity is ignored.
 */
private fun openTracking(context: Context, detail: OrderDetail) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(detail.trackingUrl)))
    }
}

@Composable
private fun LazyItemScope.orderDetailStatusItem(
    loading: Boolean,
    language: AppLanguage,
    showStates: MutableState<Boolean>,
) {
    // The button is disabled and labelled "saving" while loading, so the status menu cannot be
    // reopened during a save.
    val statusButtonEnabled = !loading
    val openStatesMenu = remember { { showStates.value = true } }
    Button(
        onClick = openStatesMenu,
        enabled = statusButtonEnabled,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            when {
                loading -> I18n.t(language, "saving")
                else -> I18n.t(language, "change_status")
            },
        )
    }
    Text(I18n.t(language, "previous_next_order"), color = appMuted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
}
