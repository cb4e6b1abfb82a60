package cz.fenlezo.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
fun ShopsScreen(state: AppState, onEdit: (ShopConnection) -> Unit) {
    val listState = rememberLazyListState()
    var draggedShopId by remember { mutableStateOf<String?>(null) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    // Persists the new shop order if a drag was in progress, then resets the drag state.
    fun finishDrag() {
        // Saving only when a shop is being dragged means a plain finish with nothing dragged
        // writes nothing.
        if (draggedShopId != null) state.saveShopOrder()
        draggedShopId = null
        dragOffsetY = 0f
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no shops, this placeholder card is the only entry before the trailing spacer.
        if (state.shops.isEmpty()) item { Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) { Text(I18n.t(state.language, "no_shop"), modifier = Modifier.padding(20.dp), color = appTextSecondary) } }
        // Keying by shop id keeps each card's remembered menu state with its shop when rows are
        // reordered or removed, rather than with a list position.
        itemsIndexed(state.shops, key = { _, shop -> shop.id }) { index, shop ->
            var menuExpanded by remember { mutableStateOf(false) }
            val isDragging = draggedShopId == shop.id
            // The dragged card gets zIndex 1 so its translated drawing paints over its neighbours.
            // graphicsLayer shifts only the drawing by dragOffsetY, so other rows keep their
            // layout slots.
            Card(Modifier.fillMaxWidth().zIndex(if (isDragging) 1f else 0f).graphicsLayer { if (isDragging) translationY = dragOffsetY }, shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = if (isDragging) appSurfaceSoft else appSurface), border = BorderStroke(1.dp, if (shop.status == ShopStatus.ACTIVE) appBorder else appError.copy(alpha = 0.35f))) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Text(shop.displayName(), modifier = Modifier.weight(1f, fill = false), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, color = appTextPrimary); StatusPill(shop.status, I18n) }
                        Text(shop.homeShopUrl ?: I18n.t(state.language, "no_shop_url"), style = MaterialTheme.typography.bodySmall, color = appTextSecondary)
                        if (shop.errorMessage != null) Text(shop.errorMessage, style = MaterialTheme.typography.bodySmall, color = appError, fontWeight = FontWeight.Medium)
                    }
                    Box {
                        IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Filled.Info, contentDescription = I18n.t(state.language, "shop_settings"), modifier = Modifier.size(20.dp), tint = appTextSecondary) }
                        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            DropdownMenuItem(text = { Text(I18n.t(state.language, "edit")) }, leadingIcon = { Icon(Icons.Filled.Settings, null) }, onClick = { menuExpanded = false; onEdit(shop) })
                            // Authorize is offered only when the status reports that authorization
                            // is needed.
                            if (shop.status.needsAuthorization) DropdownMenuItem(text = { Text(I18n.t(state.language, "authorize")) }, leadingIcon = { Icon(Icons.Filled.VpnKey, null) }, onClick = { menuExpanded = false; state.authorize(shop) })
                            // Each item closes the menu before it acts, so the menu does not stay
                            // open over a row that is being deleted.
                            DropdownMenuItem(text = { Text(I18n.t(state.language, "delete"), color = appError) }, leadingIcon = { Icon(Icons.Filled.Close, null, tint = appError) }, onClick = { menuExpanded = false; state.deleteShop(shop.id) })
                            DropdownMenuItem(text = { Text(I18n.t(state.language, "permanently_remove"), color = appError) }, leadingIcon = { Icon(Icons.Filled.Close, null, tint = appError) }, onClick = { menuExpanded = false; state.permanentlyDeleteShop(shop.id) })
                        }
                    }
                }
            }
        }
        // The 16dp spacer, plus the 8dp list spacing, leaves room below the last card.
        item {
            Spacer(Modifier.height(16.dp))
        }
    }
}
