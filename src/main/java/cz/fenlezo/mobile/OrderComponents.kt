/*
 * Renders the order and shop screens of the app with Compose: a card per order summary, a shop
 * list that can be reordered by long-press dragging, an add/edit dialog for a shop connection, and
 * an order detail dialog with a status picker. ShopsScreen reads AppState.shops, moves a shop for
 * each crossed card height with moveShop, and saves the order once when the drag ends. ShopDialog
 * keeps one MutableState holder per field and rebuilds a ShopConnection candidate on every
 * recomposition. It passes those holders to shopDialogFormItem and the top-level toggle, test and
 * save helpers, which change the dialog by writing to them. OrderDetailDialog owns the holders for
 * its phone menu and status picker and fills its list through orderDetailListContent. Plain
 * helpers pick icons from payment and carrier text and match state names to quick states after
 * normalising accents and punctuation.
 */
package cz.fenlezo.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import java.util.UUID
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.toArgb
import java.text.Normalizer
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.pointerInput

// A clickable card with the order reference, status, customer, shop, total,
// date and an unread marker.
@Composable
fun OrderCard(order: OrderSummary, shopColor: String, isUnread: Boolean, language: AppLanguage, onClick: () -> Unit) {
    // parseStatusColor turns the shop's colour string into the Color used for the left stripe and
    // for the shop name in the bottom row. The status badge uses the order's own statusColor
    // instead.
    val accent = parseStatusColor(shopColor)
    // clip comes before clickable in the modifier chain, so the press ripple is cut to the same
    // 17dp rounded corners as the card.
    Card(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(17.dp))
        .clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) {
        Row(Modifier.fillMaxWidth()) {
            // The stripe has a fixed 126dp height rather than following the height of the text
            // column beside it.
            Box(Modifier
                .width(4.dp)
                .height(126.dp)
                .background(accent))
            Column(Modifier
                .padding(13.dp)
                .fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The reference is shown with a leading '#', the same form the detail dialog
                    // uses in its title.
                    Text("#${order.reference}", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    // The badge on the right gets the order's status text and colour, so it can
                    // differ from the shop accent.
                    StatusBadge(order.status, order.statusColor)
                }
                Spacer(Modifier.height(4.dp))
                Text(order.customer, color = appText)
                Spacer(Modifier.height(3.dp))
                // The shop name appears twice: here on one line in the secondary colour, and again
                // in the accent colour next to the shop dot below.
                Text(order.shopName, color = appTextSecondary, fontSize = 12.sp, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(order.total, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (isUnread) {
                            // The label appears only when the caller passes isUnread, and the card
                            // keeps no read state of its own. The colour is fixed here rather than
                            // taken from the theme values.
                            Text(I18n.t(language, "new_order"), color = Color(0xFFB35CFF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                        }
                        // ShopDot gets the raw colour string, so the dot and the accent stripe
                        // come from the same shop colour.
                        ShopDot(shopColor, 9)
                        Spacer(Modifier.width(5.dp))
                        Text(order.shopName, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Modifier.align(Alignment.End) is the ColumnScope alignment, which puts the date
                // at the right edge under the total row.
                Text(order.date, color = appMuted, fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
            }
        }
    }
}

/**
 * Lists state.shops as cards with the drag-to-reorder gesture. Tapping and menus are left to
 * ShopCardContent, which receives onEdit. draggedShopId and dragOffsetY belong to the whole list,
 * so only one card can be dragged at a time.
 */
@Composable
fun ShopsScreen(state: AppState, onEdit: (ShopConnection) -> Unit) {
    // The list state is kept so the drag handler can read the measured height of the dragged card
    // from layoutInfo.
    val listState = rememberLazyListState()
    // The dragged shop is kept by id rather than by index because its index changes every time
    // moveShop swaps it with a neighbour.
    var draggedShopId by remember { mutableStateOf<String?>(null) }
    // Vertical offset in pixels of the dragged card from its current layout slot. It is reduced by
    // one card height after each swap.
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    // Persists the new shop order if a drag was in progress, then resets the drag state.
    fun finishDrag() {
        // Saving only when a shop is being dragged means a plain finish with nothing dragged
        // writes nothing.
        if (draggedShopId != null) state.saveShopOrder()
        // onDragEnd and onDragCancel both end here, so a cancelled drag still saves the moves made
        // up to that point.
        draggedShopId = null
        dragOffsetY = 0f
    }

    // The 8dp spacing is not part of the item size that the drag handler reads, so the swap
    // threshold and the offset correction count the card height only.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no shops, this placeholder card is the only entry before the trailing spacer.
        if (state.shops.isEmpty()) item { Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) { Text(I18n.t(state.language, "no_shop"), modifier = Modifier.padding(20.dp), color = appTextSecondary) } }
        // Keying by shop id keeps each card's remembered menu state with its shop when rows are
        // reordered or removed, rather than with a list position.
        itemsIndexed(state.shops, key = { _, shop -> shop.id }) { index, shop ->
            val menuExpanded = remember { mutableStateOf(false) }
            // Because this reads shared state, starting or ending a drag recomposes every visible
            // row. Only the matching row changes its zIndex, colour and translation.
            val isDragging = draggedShopId == shop.id
            // The dragged card gets zIndex 1 so its translated drawing paints over its neighbours.
            // graphicsLayer shifts only the drawing by dragOffsetY, so other rows keep their
            // layout slots.
            Card(Modifier.fillMaxWidth().zIndex(if (isDragging) 1f else 0f).pointerInput(shop.id) {
                // A long press picks the card up; dragging it past half its height swaps it with
                // the neighbour, and letting go saves the new order.
                detectDragGesturesAfterLongPress(
                    onDragStart = { draggedShopId = shop.id; dragOffsetY = 0f },
                    onDragEnd = { finishDrag() },
                    onDragCancel = { finishDrag() },
                ) { change, amount ->
                    change.consume()
                    // amount.y is the pointer movement since the previous event, so the sum is the
                    // total drag distance not yet used up by swaps.
                    dragOffsetY += amount.y
                    // The size comes from the visible item whose key is this shop's id, which
                    // works because the items are keyed by shop.id. If the card is not in the
                    // visible items, this event makes no move, but its distance has already been
                    // added to dragOffsetY.
                    val height = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == shop.id }?.size ?: return@detectDragGesturesAfterLongPress
                    // The position is looked up by id on every event. The gesture lambda is keyed
                    // only on shop.id and keeps running while moves change the row's index.
                    val from = state.shops.indexOfFirst { it.id == shop.id }
                    // At most one step per event. With a 200px card, an offset of 120 gives 1
                    // because it is above 100, -130 gives -1, and anything from -100 to 100 gives
                    // 0.
                    val step = if (dragOffsetY > height / 2f) 1 else if (dragOffsetY < -height / 2f) -1 else 0
                    // The range check stops the first card from moving up and the last from moving
                    // down. The offset keeps growing at either end.
                    if (step != 0 && from + step in state.shops.indices) {
                        // saveImmediately = false keeps each swap in memory only. finishDrag
                        // writes the final order once with saveShopOrder.
                        state.moveShop(from, from + step, saveImmediately = false)
                        // After a swap the card's slot has moved one height, so the offset is
                        // corrected to keep the card under the finger. With height 200 and offset
                        // 120, a step of 1 leaves 120 - 200 = -80.
                        dragOffsetY -= step * height
                    }
                }
            }.graphicsLayer { if (isDragging) translationY = dragOffsetY }, shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = if (isDragging) appSurfaceSoft else appSurface), border = BorderStroke(1.dp, if (shop.enabled) appBorder else appError.copy(alpha = 0.35f))) {
                // The card body gets the parsed shop colour and the per-row menu holder remembered
                // above, so each row has its own menu state.
                ShopCardContent(parseStatusColor(shop.color), shop, state, menuExpanded, onEdit)
            }
        }
        // The 16dp spacer, plus the 8dp list spacing, leaves room below the last card.
        item {
            Spacer(Modifier.height(16.dp))
        }
    }
}

// State accessors used by the shop dialog, and the dialog's title composable.
private fun getName(name:MutableState<String>) = name.value

/**
 * Each setter writes through the MutableState holder, so composables reading that value are
 * recomposed.
 */
private fun setName(name:MutableState<String>, value:String) {
    name.value = value
}

/**
 * ShopDialog trims the address it reads here before it checks or stores it, but the field itself
 * keeps what was typed.
 */
private fun getUrl(url:MutableState<String>) = url.value

private fun setUrl(url:MutableState<String>, value:String) {
    url.value = value
}

/**
 * The token is also trimmed by ShopDialog when it builds the candidate.
 */
private fun getToken(token:MutableState<String>) = token.value

private fun setToken(token:MutableState<String>, value:String) {
    token.value = value
}

private fun getColor(color:MutableState<String>) = color.value

private fun setColor(color:MutableState<String>, value:String) {
    color.value = value
}

private fun getGroup(group:MutableState<String>) = group.value

private fun setGroup(group:MutableState<String>, value:String) {
    group.value = value
}

/**
 * While the testing flag is true, the test button in the form is disabled.
 */
private fun getTesting(testing:MutableState<Boolean>) = testing.value

private fun setTesting(testing:MutableState<Boolean>, value:Boolean) {
    testing.value = value
}

/**
 * Null means no test has finished in this dialog. Otherwise it is the last message passed to the
 * test callback.
 */
private fun getResult(result:MutableState<String?>) = result.value

private fun setResult(result:MutableState<String?>, value:String?) {
    result.value = value
}

/**
 * Unlike the dialog field accessors, the state list accessors are internal, so other code in this
 * module can set the list, the loading and loaded flags and the message.
 */
internal fun getStates(states:MutableState<List<OrderState>>) = states.value

internal fun setStates(states:MutableState<List<OrderState>>, value:List<OrderState>) {
    states.value = value
}

/**
 * The loading flag is true from the moment a state load starts until the loader clears it. Both
 * state buttons are disabled while it is true.
 */
private fun getLoadingStates(loadingStates:MutableState<Boolean>) = loadingStates.value

internal fun setLoadingStates(loadingStates:MutableState<Boolean>, value:Boolean) {
    loadingStates.value = value
}

/**
 * Once the loaded flag is true, neither toggle starts a new load, so the states are fetched at
 * most once per dialog.
 */
private fun getStatesLoaded(statesLoaded:MutableState<Boolean>) = statesLoaded.value

internal fun setStatesLoaded(statesLoaded:MutableState<Boolean>, value:Boolean) {
    statesLoaded.value = value
}

private fun getStatesMessage(statesMessage:MutableState<String?>) = statesMessage.value

internal fun setStatesMessage(statesMessage:MutableState<String?>, value:String?) {
    statesMessage.value = value
}

/**
 * The two panel flags are never both true after a toggle, because each toggle function clears the
 * other flag.
 */
private fun getShowIgnoredStates(showIgnoredStates:MutableState<Boolean>) = showIgnoredStates.value

private fun setShowIgnoredStates(showIgnoredStates:MutableState<Boolean>, value:Boolean) {
    showIgnoredStates.value = value
}

private fun getShowFilterStates(showFilterStates:MutableState<Boolean>) = showFilterStates.value

private fun setShowFilterStates(showFilterStates:MutableState<Boolean>, value:Boolean) {
    showFilterStates.value = value
}

@Composable
private fun ShopDialogTitle(language:AppLanguage, original:ShopConnection?) {
    // A null original means a shop is being added. Any non-null connection selects the edit title,
    // even one whose fields are empty. Both keys are looked up in the given language.
    Text(I18n.t(language, if (original == null) "add_shop_title" else "edit_shop_title"))
}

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
    onTest: (ShopConnection, (Boolean, String) -> Unit) -> Unit,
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
    ignoredStatusIds: SnapshotStateList<Long>,
    filteredStatusIds: SnapshotStateList<Long>,
    itemScope: LazyItemScope,
) {
    // The field writes the untrimmed text, so spaces stay visible while typing. The trimming
    // happens only when ShopDialog builds the candidate.
    OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(I18n.t(language, "shop_name")) })
    OutlinedTextField(value = url.value, onValueChange = { url.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(I18n.t(language, "api_address")) })
    // The token is masked on screen, but the stored value stays plain text.
    OutlinedTextField(value = token.value, onValueChange = { token.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(I18n.t(language, "api_token")) }, visualTransformation = PasswordVisualTransformation())
    Spacer(Modifier.height(8.dp))
    // Each group chip calls selectGroup with its option. Tapping a chip that is already selected
    // sets the same value again, so it stays selected; "no group" is the way to clear the choice.
    Text(I18n.t(language, "shop_group"), fontWeight = FontWeight.Bold)
    // The empty string stands for "no group" and is shown with the no_group label, not through
    // groupLabel.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("", "A", "B", "C").forEach { option -> FilterChip(selected = group.value == option, onClick = { selectGroup(option, group) }, label = { Text(if (option.isBlank()) I18n.t(language, "no_group") else groupLabel(language, option)) }) } }
    Spacer(Modifier.height(8.dp))
    Text(I18n.t(language, "shop_color"), fontWeight = FontWeight.Bold)
    // The colour chips have no arrangement spacing. A 6dp spacer is added after each chip, the
    // last one included.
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
    // The button stays disabled while testing.value is true. testConnection sets that flag before
    // calling onTest, so the button cannot start a second test until the callback answers.
    Button(
        onClick = { testConnection(onTest, candidate, testing, result) },
        modifier = Modifier.fillMaxWidth(),
        enabled = valid && !testing.value,
    ) { Text(I18n.t(language, "test_connection")) }
    // A local copy lets the null check smart-cast the value read from the state.
    val res = result.value
    // The message stays until the next test replaces it. Editing the fields does not clear it.
    if (res != null) Text(res)
    Spacer(Modifier.height(12.dp))
    Text(I18n.t(language, "ignored_order_states"), fontWeight = FontWeight.Bold)
    Text(I18n.t(language, "ignored_order_states_hint"), color = appTextSecondary, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    // Both state buttons share loadingStates, so a load started from either panel disables both
    // buttons until it finishes.
    Button(
        onClick = { toggleIgnoredStates(scope, showIgnoredStates, showFilterStates, statesLoaded, loadingStates, statesMessage, candidate, language, states) },
        modifier = Modifier.fillMaxWidth(),
        enabled = valid && !loadingStates.value,
    ) { IgnoredStatesButtonLabel(language, loadingStates, showIgnoredStates) }
    // The message is shared, so a load failure from either button shows in whichever panel is
    // open.
    if (showIgnoredStates.value) {
        // The message and the states list are shared with the filter panel, so both panels show
        // the same result of the one load.
        val status = statesMessage.value
        if (status != null) {
            Text(status, color = appMuted, fontSize = 12.sp)
        }
        // The rows are built from whatever the loader has put into states. Until then the list is
        // empty and only the message, if any, is shown.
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
                // The checkbox reads membership on each recomposition, so it follows both a tap on
                // the row and a tap on the box.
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
                // Each row shows the state's name and colour in the same badge style as the order
                // cards.
                StatusBadge(state.name, state.color)
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Text(I18n.t(language, "order_status_filter_settings"), fontWeight = FontWeight.Bold)
    Text(I18n.t(language, "order_status_filter_hint"), color = appTextSecondary, fontSize = 12.sp)
    Spacer(Modifier.height(6.dp))
    Button(
        onClick = { toggleFilterStates(scope, showFilterStates, showIgnoredStates, statesLoaded, loadingStates, statesMessage, candidate, language, states) },
        modifier = Modifier.fillMaxWidth(),
        enabled = valid && !loadingStates.value,
    ) { FilterStatesButtonLabel(language, loadingStates, showFilterStates) }
    // This panel mirrors the ignored one but edits filteredStatusIds. The toggles keep only one of
    // the two panels open at a time.
    if (showFilterStates.value) {
        val status = statesMessage.value
        if (status != null) {
            Text(status, color = appMuted, fontSize = 12.sp)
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
                // The checked value is read from filteredStatusIds, so it follows changes made
                // through the row click as well.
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

/**
 * This assigns the chosen option and never toggles, so the empty option is the only way back to no
 * group.
 */
private fun selectGroup(g: String, group: MutableState<String>) {
    setGroup(group, g)
}

/**
 * onTest receives the candidate built in the composition where the button was tapped, so edits
 * made after the tap do not change the running test.
 */
private fun testConnection(
    onTest: (ShopConnection, (Boolean, String) -> Unit) -> Unit,
    candidate: ShopConnection,
    testing: MutableState<Boolean>,
    result: MutableState<String?>,
) {
    // The flag is set before onTest is called. The button is therefore disabled even before the
    // caller answers, and if the callback runs at once the flag is cleared again right away.
    setTesting(testing, true)
    // The success flag is ignored; only the message is shown, and the testing flag is cleared only
    // when the callback runs.
    onTest(candidate) { _, m ->
        setTesting(testing, false)
        // The message is stored whether the test succeeded or failed, so one text line shows both
        // outcomes.
        setResult(result, m)
    }
}

/**
 * For example, with nothing loaded, the first tap opens the ignored panel, closes the filter panel
 * and starts a load. The second tap closes it and starts nothing. A later tap reopens it with the
 * states already loaded and no new fetch.
 */
private fun toggleIgnoredStates(
    scope: CoroutineScope,
    showIgnoredStates: MutableState<Boolean>,
    showFilterStates: MutableState<Boolean>,
    statesLoaded: MutableState<Boolean>,
    loadingStates: MutableState<Boolean>,
    statesMessage: MutableState<String?>,
    candidate: ShopConnection,
    language: AppLanguage,
    states: MutableState<List<OrderState>>,
) {
    // The flag is flipped first, so the load check below sees the new value and loads only when
    // opening.
    setShowIgnoredStates(showIgnoredStates, !getShowIgnoredStates(showIgnoredStates))
    // The ignored and filter lists are mutually exclusive: opening one always closes the other.
    setShowFilterStates(showFilterStates, false)
    // The shop's states are fetched only the first time one of the lists is opened
    if (getShowIgnoredStates(showIgnoredStates) && !getStatesLoaded(statesLoaded)) {
        // Loading is set and the old message cleared before the coroutine starts, so the label
        // switches to its loading text at once.
        setLoadingStates(loadingStates, true)
        setStatesMessage(statesMessage, null)
        // The scope comes from rememberCoroutineScope in ShopDialog, so the coroutine is tied to
        // the dialog's time in composition.
        scope.launch {
            // The loader is built with the candidate as it was when the button was tapped and with
            // the four state holders. It is then invoked with the coroutine's scope as the
            // argument.
            IgnoredStatesLoader(candidate, language, states, statesLoaded, statesMessage, loadingStates)(this)
        }
    }
}

/**
 * The loading text is shown only when a load is running and this panel is open. A load started
 * from the filter panel leaves this label unchanged.
 */
@Composable
private fun RowScope.IgnoredStatesButtonLabel(
    language: AppLanguage,
    loadingStates: MutableState<Boolean>,
    showIgnoredStates: MutableState<Boolean>,
) {
    Text(
        if (getLoadingStates(loadingStates) && getShowIgnoredStates(showIgnoredStates)) I18n.t(language, "loading_states")
        else I18n.t(language, "load_ignored_states")
    )
}

/**
 * Flips membership: an id in the list is removed, and a missing one is added.
 */
private fun toggleIgnoredStatus(ignoredStatusIds: SnapshotStateList<Long>, st: OrderState) {
    if (ignoredStatusIds.contains(st.id)) {
        ignoredStatusIds.remove(st.id)
    } else {
        ignoredStatusIds.add(st.id)
    }
}

/**
 * Makes membership match checked. Calling it twice with true still leaves a single entry.
 */
private fun setIgnoredStatusChecked(ignoredStatusIds: SnapshotStateList<Long>, st: OrderState, checked: Boolean) {
    if (checked) {
        // The contains check keeps each id at most once, because remove drops only one occurrence
        // and a duplicate would leave the state still checked.
        if (!ignoredStatusIds.contains(st.id)) {
            ignoredStatusIds.add(st.id)
        }
    } else {
        // Removing an id that is not in the list leaves it unchanged.
        ignoredStatusIds.remove(st.id)
    }
}

/**
 * Same steps as toggleIgnoredStates with the two panel flags swapped: flip the filter panel, close
 * the ignored one, and load only if opening with nothing loaded yet.
 */
private fun toggleFilterStates(
    scope: CoroutineScope,
    showFilterStates: MutableState<Boolean>,
    showIgnoredStates: MutableState<Boolean>,
    statesLoaded: MutableState<Boolean>,
    loadingStates: MutableState<Boolean>,
    statesMessage: MutableState<String?>,
    candidate: ShopConnection,
    language: AppLanguage,
    states: MutableState<List<OrderState>>,
) {
    setShowFilterStates(showFilterStates, !getShowFilterStates(showFilterStates))
    // Closing the ignored panel here keeps only one of the two panels open at a time.
    setShowIgnoredStates(showIgnoredStates, false)
    // statesLoaded is shared, so states loaded from the ignored panel already count here and no
    // second fetch is made.
    if (getShowFilterStates(showFilterStates) && !getStatesLoaded(statesLoaded)) {
        setLoadingStates(loadingStates, true)
        setStatesMessage(statesMessage, null)
        scope.launch {
            // This uses the filter loader with the same holders, so its result fills the same
            // states list and message.
            FilterStatesLoader(candidate, language, states, statesLoaded, statesMessage, loadingStates)(this)
        }
    }
}

/**
 * Mirrors the ignored label: the loading text appears only while loading with the filter panel
 * open.
 */
@Composable
private fun RowScope.FilterStatesButtonLabel(
    language: AppLanguage,
    loadingStates: MutableState<Boolean>,
    showFilterStates: MutableState<Boolean>,
) {
    Text(
        if (getLoadingStates(loadingStates) && getShowFilterStates(showFilterStates)) I18n.t(language, "loading_states")
        else I18n.t(language, "load_filter_states")
    )
}

/**
 * Flips membership of st.id in the filtered list, the same way toggleIgnoredStatus does for the
 * ignored list.
 */
private fun toggleFilteredStatus(filteredStatusIds: SnapshotStateList<Long>, st: OrderState) {
    if (filteredStatusIds.contains(st.id)) {
        filteredStatusIds.remove(st.id)
    } else {
        filteredStatusIds.add(st.id)
    }
}

/**
 * Sets filtered membership to match checked, adding an id only when it is missing.
 */
private fun setFilteredStatusChecked(filteredStatusIds: SnapshotStateList<Long>, st: OrderState, checked: Boolean) {
    if (checked) {
        if (!filteredStatusIds.contains(st.id)) {
            filteredStatusIds.add(st.id)
        }
    } else {
        filteredStatusIds.remove(st.id)
    }
}

/**
 * The click lambda holds the snapshot lists themselves, so it reads their contents at the moment
 * Save is tapped. Saving does not call onDismiss, so closing the dialog after a save is up to the
 * caller.
 */
@Composable
private fun SaveShopButton(
    onSave: (ShopConnection) -> Unit,
    ignoredStatusIds: SnapshotStateList<Long>,
    filteredStatusIds: SnapshotStateList<Long>,
    original: ShopConnection?,
    candidate: ShopConnection,
    valid: Boolean,
    language: AppLanguage,
) {
    // For a new shop, original is null and quick status buttons start empty. toSet copies the
    // current lists, so later edits to them do not change the saved connection.
    TextButton(
        onClick = {
            // Quick status buttons are kept from the original connection, they are not edited here
            onSave(
                candidate.copy(
                    ignoredStatusIds = ignoredStatusIds.toSet(),
                    quickStatusIds = original?.quickStatusIds ?: emptyList(),
                    filteredStatusIds = filteredStatusIds.toSet()
                )
            )
        },
        enabled = valid
    ) { Text(I18n.t(language, "save")) }
}

/**
 * Cancel only calls onDismiss. All edits live in ShopDialog's remembered holders, so they are lost
 * when the dialog leaves composition.
 */
@Composable
private fun CancelShopButton(onDismiss: () -> Unit, language: AppLanguage) {
    TextButton(onClick = onDismiss) { Text(I18n.t(language, "cancel")) }
}

// The add / edit dialog of one shop connection. Save is enabled only with a name, an https://
// address and a token.
@Composable
fun ShopDialog(
    language: AppLanguage,
    original: ShopConnection?,
    onDismiss: () -> Unit,
    onSave: (ShopConnection) -> Unit,
    onTest: (ShopConnection, (Boolean, String) -> Unit) -> Unit,
) {
    // The id is remembered, so a new shop keeps one random UUID across recompositions. An edited
    // shop keeps its existing id, so saving replaces that connection.
    val id = remember { original?.id ?: UUID.randomUUID().toString() }
    // The field holders are remembered without keys. A different original passed in while the
    // dialog is shown does not reset the fields.
    val name = remember { mutableStateOf(original?.name.orEmpty()) }
    val url = remember { mutableStateOf(original?.apiUrl.orEmpty()) }
    val token = remember { mutableStateOf(original?.token.orEmpty()) }
    // A new shop starts with the key of the first SHOP_COLORS entry.
    val color = remember { mutableStateOf(original?.color ?: SHOP_COLORS.first().first) }
    // A missing group becomes the empty string, which the form shows as the no-group chip.
    val group = remember { mutableStateOf(original?.group.orEmpty()) }
    val testing = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // The order states start empty and are filled only by a loader once one of the panels is
    // opened.
    val states = remember { mutableStateOf<List<OrderState>>(emptyList()) }
    val loadingStates = remember { mutableStateOf(false) }
    val statesLoaded = remember { mutableStateOf(false) }
    val statesMessage = remember { mutableStateOf<String?>(null) }
    val showIgnoredStates = remember { mutableStateOf(false) }
    val showFilterStates = remember { mutableStateOf(false) }
    // toMutableStateList copies the original ids into a new list, so checking boxes does not
    // change the original connection.
    val ignoredStatusIds = remember { original?.ignoredStatusIds.orEmpty().toMutableStateList() }
    val filteredStatusIds = remember { original?.filteredStatusIds.orEmpty().toMutableStateList() }
    // Coroutines launched in this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The trimmed address is used both in the candidate and for working out the currency, so both
    // see the same text.
    val apiUrl = getUrl(url).trim()
    // The candidate is rebuilt on every recomposition from the current holders. A shop with a
    // non-blank currency keeps it, while a new shop or one with a blank currency gets
    // inferShopCurrency of the address.
    val candidate = ShopConnection(
        id = id,
        name = getName(name).trim(),
        apiUrl = apiUrl,
        token = getToken(token).trim(),
        color = getColor(color),
        group = getGroup(group),
        enabled = original?.enabled ?: true,
        currency = original?.currency?.ifBlank { inferShopCurrency(apiUrl) } ?: inferShopCurrency(apiUrl),
        ignoredStatusIds = ignoredStatusIds.toSet(),
        quickStatusIds = original?.quickStatusIds ?: emptyList(),
        filteredStatusIds = filteredStatusIds.toSet()
    )
    val valid = candidate.name.isNotBlank() && candidate.apiUrl.startsWith("https://") && candidate.token.isNotBlank()
    // The dialog has no title or text of its own apart from these slots. The whole form is a
    // single lazy item, so it scrolls as one block.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ShopDialogTitle(language, original) },
        text = {
            LazyColumn {
                // this is the LazyItemScope of the single item, passed on as the form's last
                // parameter.
                item { shopDialogFormItem(name, url, token, language, valid, onTest, candidate, showIgnoredStates, showFilterStates, statesLoaded, scope, states, group, color, testing, result, loadingStates, statesMessage, ignoredStatusIds, filteredStatusIds, this) }
            }
        },
        confirmButton = { SaveShopButton(onSave, ignoredStatusIds, filteredStatusIds, original, candidate, valid, language) },
        dismissButton = { CancelShopButton(onDismiss, language) },
    )
}

// Icons for payment and carrier names, state-name matching and status button content colours.
fun paymentIcon(payment: String): String {
    // Lowercasing makes every test case-insensitive. The branches are tried in order and the first
    // match wins, so "Bank card" gets the card icon because the card test comes before the bank
    // one.
    val p = payment.lowercase()
    return when {
        // Checked before the plain "cash" test below, so cash-on-delivery gets its own icon
        // instead of the cash one.
        p.contains("dobír") || p.contains("cash on") -> "💵"
        // This branch also catches any text containing "card" that did not match the cash-on test
        // above.
        p.contains("kart") || p.contains("card") || p.contains("gopay") || p.contains("paypal") -> "💳"
        // Bank and transfer names fall through to here only if they matched neither of the earlier
        // branches.
        p.contains("převod") || p.contains("transfer") || p.contains("bank") -> "🏦"
        // Plain cash names reach this branch. "Cash on delivery" was already caught by the first
        // test, so it does not get this icon.
        p.contains("hotov") || p.contains("cash") -> "💰"
        else -> "💳"
    }
}

/**
 * Same first-match rule as paymentIcon, on the lowercased carrier name.
 */
fun carrierIcon(carrier: String): String {
    val c = carrier.lowercase()
    return when {
        // This branch and the fallback return the same icon, so only the other two branches change
        // what is shown.
        c.contains("zásilkov") || c.contains("packeta") -> "📦"
        c.contains("ppl") || c.contains("dpd") || c.contains("gls") || c.contains("ups") || c.contains("fedex") -> "🚚"
        // Both the accented and the unaccented spelling are listed, so names typed without
        // diacritics match too.
        c.contains("pošta") || c.contains("posta") || c.contains("balíkov") -> "📮"
        else -> "📦"
    }
}

fun normalizeStateName(value: String): String {
    // NFD splits accented letters into base letter plus mark, so "Čeká na platbu!" becomes "ceka
    // na platbu".
    val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()

    // Every run of characters outside a-z and 0-9 becomes one space, then the result is trimmed.
    // Letters that NFD does not split, such as "ł", are replaced as well, and digits are kept.
    return withoutAccents
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
        .replace(Regex("\\s+"), " ")
}

// Exact match first, then substring match, then the state sharing the most significant words.
fun findQuickState(name: String, states: List<OrderState>): OrderState? {
    // Both sides of every comparison below go through the same normalising, so case, accents and
    // punctuation never affect a match.
    val wanted = normalizeStateName(name)
    // A name made only of punctuation or spaces normalises to "" and matches nothing, rather than
    // matching every state in the substring step.
    if (wanted.isBlank()) return null

    // If several states share the normalised name, the first in the list wins.
    states.firstOrNull { normalizeStateName(it.name) == wanted }?.let { return it }
    // The containment test works in both directions. For example, "odeslano" matches a state named
    // "objednavka odeslano", and so does a longer wanted name that contains a state's whole name.
    states.firstOrNull {
        val state = normalizeStateName(it.name)
        state.contains(wanted) || wanted.contains(state)
    }?.let { return it }

    // Only words of four or more characters count, and the listed common words are left out.
    val importantWords = wanted
        .split(" ")
        .filter { it.length >= 4 && it !in setOf("vase", "byla", "bylo", "stav") }

    return states
        .map { state ->
            val stateWords = normalizeStateName(state.name).split(" ")
            // Each state is scored by how many important words appear among its own normalised
            // words.
            state to importantWords.count { it in stateWords }
        }
        .filter { it.second > 0 }
        .maxByOrNull { it.second }
        ?.takeIf { it.second >= minOf(2, importantWords.size.coerceAtLeast(1)) }
        ?.first
}

/**
 * A white background, with luminance 1, gets black text, and a black one, with luminance 0, gets
 * white text.
 */
fun statusButtonContentColor(backgroundColor: Color): Color {
    // Backgrounds with luminance above 0.48 get black content and darker ones get white.
    return if (AndroidColor.luminance(backgroundColor.toArgb()) > 0.48) Color.Black else Color.White
}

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
    // The items are emitted in this order: customer card, payment and delivery card, products,
    // optional documents, optional quick states, and the status item.
    lazyColumn.item {
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) {
            orderDetailCardContent(detail, context, phoneMenu)
        }
    }
    // This card holds payment, carrier, the optional tracking line, the total and the optional
    // weight.
    lazyColumn.item {
        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                // The icon comes from paymentIcon on the same payment text that is shown after the
                // label.
                Text("${paymentIcon(detail.payment)} ${I18n.t(language, "payment")}: ${detail.payment}", color = appText)
                Text("${carrierIcon(detail.carrier)} ${I18n.t(language, "carrier")}: ${detail.carrier}", color = appText)
                // A blank tracking number hides the line. A tracking URL makes it purple and
                // clickable, and without one it is plain text.
                if (detail.trackingNumber.isNotBlank()) Text(
                    "${I18n.t(language, "tracking_number")}: ${detail.trackingNumber}",
                    modifier = if (detail.trackingUrl.isNotBlank()) Modifier.clickable { openTracking(context, detail) } else Modifier,
                    color = if (detail.trackingUrl.isNotBlank()) appPurple else appText
                )
                HorizontalDivider(color = appBorder)
                // The total sits on the right, opposite its label.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(I18n.t(language, "total"), color = appTextSecondary)
                    Text(detail.total, color = appText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                // Weight is optional and is omitted when blank.
                if (detail.weight.isNotBlank()) Text("${I18n.t(language, "weight")}: ${detail.weight}", color = appTextSecondary)
            }
        }
    }
    // The products header is always emitted, even when there are no products.
    lazyColumn.item { Text(I18n.t(language, "products"), color = appText, fontWeight = FontWeight.Bold) }
    // Products are emitted by index, so an empty product list leaves only the header.
    lazyColumn.items(detail.products.size) { index -> OrderDetailItemContent(detail.products, context)(this, index) }
    // The documents section appears only when at least one document flag is set, so an empty
    // header and row are never shown.
    if (detail.documents.invoice || detail.documents.deliverySlip || detail.documents.carrierLabel) {
        // The header and the button row share one lazy item, so they scroll together.
        lazyColumn.item {
            Text(I18n.t(language, "documents"), color = appText, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The strings "invoice", "delivery_slip" and "carrier_label" are passed to
                // onDocument unchanged. Any handler must match these exact keys.
                if (detail.documents.invoice) Button(onClick = remember(onDocument) { { onDocument("invoice") } }) { Text("🧾 ${I18n.t(language, "invoice")}") }
                // Each document button's lambda is remembered with onDocument as its key, so it is
                // rebuilt only when the handler changes.
                if (detail.documents.deliverySlip) Button(onClick = remember(onDocument) { { onDocument("delivery_slip") } }) { Text("📄 ${I18n.t(language, "delivery_slip")}") }
                if (detail.documents.carrierLabel) Button(onClick = remember(onDocument) { { onDocument("carrier_label") } }) { Text("🏷 ${I18n.t(language, "carrier_label")}") }
            }
        }
    }
    // The whole quick-state section is dropped when there are no quick states.
    if (quickStates.isNotEmpty()) {
        // The header and the buttons form one item. The selected check is worked out against
        // detail.statusId, so it moves once a new detail with a changed status is shown.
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
    // The status item is always the last entry, whether or not there are quick states.
    lazyColumn.item { orderDetailStatusItem(loading, language, showStates) }
}

/**
 * The customer name is always shown. Phone, email and address appear only when they are non-blank.
 */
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
        // The name uses the largest text in the card.
        Text(detail.customer, color = appText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (detail.phone.isNotBlank()) {
            // Remembered without keys, so this handler keeps the phoneMenu state from the first
            // composition.
            val onPhoneClick = remember { { phoneMenu.value = true } }
            // Tapping the phone only opens the menu. Calling and copying are handled by
            // OrderDetailDialog.
            Text("☎ ${detail.phone}", color = appPurple, modifier = Modifier.clickable(onClick = onPhoneClick))
        }
        // The email is shown as plain text with no click action.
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
    // The address is searched as free text through a geo: URI rather than by coordinates.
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
        // The tracking URL is parsed exactly as stored, so its scheme decides which app can open
        // it.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(detail.trackingUrl)))
    }
}

/**
 * Shows the change-status button that opens the full state picker, followed by a muted hint line.
 */
@Composable
private fun LazyItemScope.orderDetailStatusItem(
    loading: Boolean,
    language: AppLanguage,
    showStates: MutableState<Boolean>,
) {
    // The button is disabled and labelled "saving" while loading, so the status menu cannot be
    // reopened during a save.
    val openStatesMenu = remember { { showStates.value = true } }
    // The lambda is remembered without keys, so it keeps writing to the holder it captured first.
    Button(
        onClick = openStatesMenu,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            when {
                // While loading is true the label switches to the saving text.
                loading -> I18n.t(language, "saving")
                else -> I18n.t(language, "change_status")
            },
        )
    }
    // The hint spans the full width below the button.
    Text(I18n.t(language, "previous_next_order"), color = appMuted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
}

// Close button of the order detail dialog.
@Composable
private fun OrderDetailCloseButton(onDismiss: () -> Unit, language: AppLanguage) {
    // This is the detail dialog's confirm slot. It only calls onDismiss.
    TextButton(onClick = onDismiss) {
        Text(I18n.t(language, "close"))
    }
}

// Hides the phone menu and opens the dialer with the customer's phone number.
private fun dialCustomerPhone(context: Context, detail: OrderDetail, phoneMenu: MutableState<Boolean>) {
    // The menu is hidden before the dialer starts, so it is already closed when the user comes
    // back.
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
    // The picker is closed before onChangeState runs, so a slow handler does not leave it on
    // screen.
    showStates.value = false
    onChangeState(st, email)
}

/**
 * Lets the user pick one state and choose whether to send a status email. Confirm returns both
 * values to onConfirm, and close only calls onDismiss.
 */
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
                // Save calls onConfirm only when a state is selected.
                Text(I18n.t(language, "save_status"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Close discards the selection. The remembered values are gone once the caller
                // stops showing the dialog.
                Text(I18n.t(language, "close"))
            }
        },
        title = {
            Text(I18n.t(language, "choose_status"))
        },
        text = {
            LazyColumn {
                // The state rows have no keys, so their identity follows their position in the
                // list.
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
                        // The name is plain text. The whole row is clickable, so tapping the text
                        // also selects the state.
                        Text(st.name)
                    }
                }
                // The email checkbox is the last list item, so it scrolls with the states.
                item {
                    // Tapping the row flips the flag, while the checkbox below sets it to the
                    // value it reports.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { sendEmail = !sendEmail },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both the box and its row write sendEmail, so they always show the same
                        // value.
                        Checkbox(checked = sendEmail, onCheckedChange = { sendEmail = it })
                        Text(
                            text = I18n.t(language, "send_email"),
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                }
            }
        }
    )
}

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
    // The state holder itself is kept, not just the delegated value, so orderDetailListContent and
    // changeOrderState can open or close the state picker.
    val showStatesState = remember { mutableStateOf(false) }
    // The delegated var is used for reading inside this function, while the holder itself is
    // passed to helpers that write to it.
    var showStates by showStatesState
    // Kept as a holder for the same reason: orderDetailListContent and dialCustomerPhone both
    // receive it.
    val phoneMenuState = remember { mutableStateOf(false) }
    // Reading phoneMenu here makes the phone menu dialog below appear as soon as the card writes
    // true to the holder.
    var phoneMenu by phoneMenuState
    // Swipe distance is reset whenever another order is shown
    var dragTotal by remember(detail.id) { mutableStateOf(0f) }
    // Read here during composition because a composition local cannot be read inside the click
    // lambdas that use it.
    val context = androidx.compose.ui.platform.LocalContext.current
    // In the text slot, the swipe sum resets when a drag starts and adds up horizontal movement.
    // For example, moves of +30 and -10 total +20, so onPrevious is called when the finger lifts.
    // pointerInput is keyed on detail.id, so the detector restarts when another order is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { OrderDetailCloseButton(onDismiss, language) },
        title = {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    // The title shows the reference with a '#' prefix, the same form as the order
                    // card.
                    Text("#${detail.reference}", fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    // The shop name sits under the reference in small secondary text.
                    Text(detail.shopName, color = appTextSecondary, fontSize = 12.sp)
                }
                // The status badge sits at the right end of the title row, opposite the reference.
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
            ) { orderDetailListContent(detail, quickStates, context, phoneMenuState, language, onDocument, loading, onChangeState, showStatesState, this) }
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
                    // Calling goes through dialCustomerPhone, which hides the menu and opens the
                    // dialer with the encoded number.
                    Button(onClick = { dialCustomerPhone(context, detail, phoneMenuState) }, modifier = Modifier.fillMaxWidth()) { Text(I18n.t(language, "call")) }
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

    // The picker is given the current status id; its confirm result goes through changeOrderState
    // with the picker's own state holder.
    if (showStates) {
        // The picker gets the full states list, not just the quick states. It leaves composition
        // when hidden, so its selection and email choice start over each time it opens.
        StatePickerDialog(
            language = language,
            currentId = detail.statusId,
            states = states,
            onDismiss = { showStates = false },
            onConfirm = { st, email -> changeOrderState(onChangeState, showStatesState, st, email) }
        )
    }
}
