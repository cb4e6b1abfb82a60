package cz.fenlezo.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The orders list's source chips: all shops, each group in use, each enabled shop, and the
// status filter switch.
@Composable
fun ShopFilterRow(state: AppState) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(state.selectedShopId == null && state.selectedGroup == null, { state.selectAllShops() }, label = { Text(I18n.t(state.language, "all_shops")) })
        state.shops.map { it.group }.filter { it.isNotBlank() }.distinct().sorted().forEach { group ->
            FilterChip(state.selectedGroup == group, { state.selectGroup(group) }, label = { Text(groupLabel(state.language, group)) })
        }
        state.shops.filter { it.enabled }.forEach { shop ->
            FilterChip(state.selectedShopId == shop.id, { state.selectShop(shop.id) }, label = { Text(shop.name) }, leadingIcon = { ShopDot(shop.color) })
        }
        FilterChip(state.statusFilterEnabled, { state.statusFilterEnabled = !state.statusFilterEnabled }, label = { Text(I18n.t(state.language, "status_filter")) })
    }
}
