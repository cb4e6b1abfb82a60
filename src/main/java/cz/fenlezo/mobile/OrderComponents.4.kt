package cz.fenlezo.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Settings item of the shop dialog: name, address and token fields, the group and
// colour chips, the connection test button, and the ignored and filtered order state
// lists with their checkboxes.
@Composable
private fun shopDialogFormItem(
    name: MutableState<String>,
    url: MutableState<String>,
    token: MutableState<String>,
    language: AppLanguage,
    valid: Boolean,
    onTest: (ShopConnection, (String) -> Unit) -> Unit,
    candidate: ShopConnection,
    showIgnoredStates: MutableState<Boolean>,
    showFilterStates: MutableState<Boolean>,
    statesLoaded: MutableState<Boolean>,
    scope: CoroutineScope,
    states: MutableState<List<OrderState>>,
    group: MutableState<String>,
    color: MutableState<String>,
    testing: MutableState<Boolean>,
    result: MutableState<String?>,
    loadingStates: MutableState<Boolean>,
    statesMessage: MutableState<String?>,
    ignoredStatusIds: SnapshotStateList<String>,
    filteredStatusIds: SnapshotStateList<String>,
    itemScope: LazyItemScope,
): Unit {
    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(I18n.t(language, "shop_name")) })
    OutlinedTextField(value = url.value, onValueChange = { url.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(I18n.t(language, "api_address")) })
    // The token is masked on screen, but the stored value stays plain text.
    OutlinedTextField(value = token.value, onValueChange = { token.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(I18n.t(language, "api_token")) }, visualTransformation = PasswordVisualTransformation())
    Spacer(Modifier.height(8.dp))
    Text(I18n.t(language, "shop_group"), fontWeight = FontWeight.Bold)
    // The empty string stands for "no group" and is shown with the no_group label, not through
    // groupLabel.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("", "A", "B", "C").forEach { option -> FilterChip(selected = group.value == option, onClick = { group.value = option }, label = { Text(if (option.isBlank()) I18n.t(language, "no_group") else groupLabel(language, option)) }) } }
    Spacer(Modifier.height(8.dp))
    Text(I18n.t(language, "shop_color"), fontWeight = FontWeight.Bold)
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
    ) {
        // Only the key of each SHOP_COLORS pair is stored. The chip shows it as a coloured dot
        // rather than text.
        SHOP_COLORS.forEach { (key, _) ->
            FilterChip(
                selected = color.value == key,
                onClick = { color.value = key },
                label = {
                    ShopDot(key, size = 14)
                },
            )
            Spacer(Modifier.width(6.dp))
        }
    }
    Spacer(Modifier.height(10.dp))
    Button(
        onClick = {
            testing.value = true
            result.value = null
            onTest(candidate) { message ->
                result.value = message
                testing.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = valid && !testing.value,
    ) { Text(I18n.t(language, "test_connection")) }
    // A local copy lets the null check smart-cast the value read from the state.
    val res = result.value
    if (res != null) Text(res)
    Spacer(Modifier.height(12.dp))
    Text(I18n.t(language, "ignored_order_states"), fontWeight = FontWeight.Bold)
    Text(I18n.t(language, "ignored_order_states_hint"), color = AppTextSecondary, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Button(
        onClick = {
            showIgnoredStates.value = true
            showFilterStates.value = false
            scope.launch {
                loadingStates.value = true
                statesMessage.value = null
                // The fetch runs on the IO dispatcher. Any exception, including a failed request,
                // lands in onFailure below instead of escaping the coroutine.
                runCatching {
                    withContext(Dispatchers.IO) {
                        ShopApi.fetchOrderStates(candidate)
                    }
                }.onSuccess {
                    states.value = it
                    statesLoaded.value = true
                }.onFailure {
                    // After at least one successful load, a failed reload keeps the earlier list
                    // and shows only a warning. If nothing has loaded yet, the list is cleared and
                    // the shop itself is reported as unreachable.
                    if (statesLoaded.value) {
                        statesMessage.value = I18n.t(language, "load_statuses_failed")
                    } else {
                        states.value = emptyList()
                        statesMessage.value = I18n.t(language, "load_shop_failed")
                    }
                }
                // Reset after both success and failure, so the two load buttons become usable
                // again.
                loadingStates.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = valid && !loadingStates.value,
    ) {
        Text(
            when {
                loadingStates.value -> I18n.t(language, "loading_order_states")
                // Once this panel is open, the same button reloads the states instead of opening
                // the panel.
                showIgnoredStates.value -> I18n.t(language, "reload_order_states")
                else -> I18n.t(language, "open_order_states")
            }
        )
    }
    // The message is shared, so a load failure from either button shows in whichever panel is
    // open.
    if (showIgnoredStates.value) {
        val status = statesMessage.value
        if (status != null) {
            Text(status, color = AppMuted, fontSize = 12.sp)
        }
        states.value.forEach { state ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The whole row toggles membership. Checking contains first keeps each id
                        // in the list at most once.
                        if (ignoredStatusIds.contains(state.id)) {
                            ignoredStatusIds.remove(state.id)
                        } else {
                            ignoredStatusIds.add(state.id)
                        }
                    }
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = ignoredStatusIds.contains(state.id),
                    onCheckedChange = { checked ->
                        if (checked) {
                            ignoredStatusIds.add(state.id)
                        } else {
                            ignoredStatusIds.remove(state.id)
                        }
                    },
                )
                StatusBadge(state.name, state.color)
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Text(I18n.t(language, "order_status_filter_settings"), fontWeight = FontWeight.Bold)
    Text(I18n.t(language, "order_status_filter_hint"), color = AppTextSecondary, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Button(
        onClick = {
            showFilterStates.value = true
            showIgnoredStates.value = false
            scope.launch {
                loadingStates.value = true
                statesMessage.value = null
                runCatching {
                    withContext(Dispatchers.IO) {
                        ShopApi.fetchOrderStates(candidate)
                    }
                }.onSuccess {
                    states.value = it
                    statesLoaded.value = true
                }.onFailure {
                    // Same failure rule as the ignored-states panel: keep an already loaded list,
                    // and clear it only when nothing was loaded before.
                    if (statesLoaded.value) {
                        statesMessage.value = I18n.t(language, "load_statuses_failed")
                    } else {
                        states.value = emptyList()
                        statesMessage.value = I18n.t(language, "load_shop_failed")
                    }
                }
                loadingStates.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = valid && !loadingStates.value,
    ) {
        Text(
            when {
                loadingStates.value -> I18n.t(language, "loading_order_states")
                showFilterStates.value -> I18n.t(language, "reload_order_states")
                else -> I18n.t(language, "open_order_states")
            }
        )
    }
    if (showFilterStates.value) {
        val status = statesMessage.value
        if (status != null) {
            Text(status, color = AppMuted, fontSize = 12.sp)
        }
        states.value.forEach { state ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Same toggle as the ignored list, but on filteredStatusIds. An id may be
                        // in both lists at once.
                        if (filteredStatusIds.contains(state.id)) {
                            filteredStatusIds.remove(state.id)
                        } else {
                            filteredStatusIds.add(state.id)
                        }
                    }
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = filteredStatusIds.contains(state.id),
                    onCheckedChange = { checked ->
                        if (checked) {
                            filteredStatusIds.add(state.id)
                        } else {
                            filteredStatusIds.remove(state.id)
                        }
                    },
                )
                StatusBadge(state.name, state.color)
            }
        }
    }
}
