/*
 * Renders the orders screen from a shared AppState and picks one of three layouts: a prompt to add
 * a shop when there are none, a spinner while orders load with nothing cached, or a
 * pull-to-refresh list. User input writes straight back into AppState fields such as searchQuery,
 * dateFilter and screen, or calls its methods, so the screen holds no state of its own and
 * recomposes from AppState. The list stacks a search field, date chips, a shop filter row and then
 * the filtered order cards.
 */
package cz.fenlezo.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun OrdersScreen(state: AppState) {
    // Branches are checked in order, so having no shops takes priority over loading. The spinner
    // shows only while orders is empty, so a refresh with cached orders keeps the list visible.
    when {
        state.shops.isEmpty() -> {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(I18n.t(state.language, "no_shop"), fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp)); Text(I18n.t(state.language, "add_shop_hint"))
                // Navigation happens by writing the screen key into shared state.
                Spacer(Modifier.height(16.dp)); Button(onClick={state.screen="shops"}) { Text(I18n.t(state.language, "add_shop")) }
            }
        }
        state.loading && state.orders.isEmpty() -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(); Spacer(Modifier.height(12.dp)); Text(I18n.t(state.language, "loading_orders"))
            }
        }
        else -> {
            val filtered = state.filteredOrders()
            // Counted over filteredOrders() rather than all orders, so anything that filter
            // excludes also drops out of the count. LocalDate.now() is read again on each
            // recomposition. For example, 3 of 10 filtered orders dated today gives the TODAY chip
            // a label ending in " 3".
            val todayCount = filtered.count { parseOrderDate(it.date) == LocalDate.now() }
            // The refresh indicator follows state.loading, so it shows whenever a load is running,
            // whichever call started it.
            PullToRefreshBox(isRefreshing = state.loading, onRefresh = { state.refreshOrders() }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                item {
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = { state.searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(I18n.t(state.language, "search_orders_short")) },
                        leadingIcon = { Text("🔍") },
                        trailingIcon = if (state.searchQuery.isNotBlank()) { { Text("✕", modifier=Modifier.clickable{state.searchQuery=""}) } } else null,
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp)
                    )
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                    // Creates one chip per enum entry in declaration order. The when below is
                    // exhaustive, so adding a DateFilter entry forces a new translation key here.
                    DateFilter.entries.forEach { f ->
                        val key = when(f){DateFilter.TODAY->"today";DateFilter.WEEK->"week";DateFilter.MONTH->"month";DateFilter.YEAR->"year";DateFilter.ALL->"all"}
                        FilterChip(
                            state.dateFilter==f,
                            { state.dateFilter=f },
                            label={ Text(if(f==DateFilter.TODAY) "${I18n.t(state.language,key)} $todayCount" else I18n.t(state.language,key)) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = appSurface,
                                labelColor = appTextSecondary,
                                selectedContainerColor = Color(0xFF6F25B7),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                    }
                }
                item { ShopFilterRow(state) }
                // The header rows stay above this card, so the user can still change filters when
                // nothing matches. The items call below then renders nothing.
                if (filtered.isEmpty()) item {
                    Card(shape = RoundedCornerShape(18.dp), modifier = Modifier.fillMaxWidth(), colors=CardDefaults.cardColors(containerColor=appSurface), border = BorderStroke(1.dp, appBorder)) { Text(I18n.t(state.language, "no_orders"), Modifier.padding(18.dp), color=appMuted) }
                }
                // The key joins shopId and id, so equal order ids from different shops stay
                // distinct, since LazyColumn rejects duplicate keys. The colour falls back to an
                // empty string when the shop is missing or has no colour.
                items(filtered, key={"${it.shopId}-${it.id}"}) { order ->
                OrderCard(order, state.shops.firstOrNull { it.id == order.shopId }?.color.orEmpty(), state.isUnread(order), state.language) { state.openOrder(order) }
                }
                // Leaves 80dp of empty scroll space after the last card.
                item { Spacer(Modifier.height(80.dp)) }
                }
            }
        }
    }
}
