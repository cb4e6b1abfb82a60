package cz.fenlezo.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

class AppState(private val context: Context) {
    val shops = mutableStateListOf<ShopConnection>()
    val orders = mutableStateListOf<OrderSummary>()
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var screen by mutableStateOf("dashboard")
    var selectedOrder by mutableStateOf<OrderDetail?>(null)
    var detailLoading by mutableStateOf(false)
    var orderStates by mutableStateOf<List<OrderState>>(emptyList())
    var dateFilter by mutableStateOf(DateFilter.MONTH)
    var selectedShopId by mutableStateOf<String?>(null)
    var statusFilterEnabled by mutableStateOf(false)
    var selectedGroup by mutableStateOf<String?>(null)
    var searchQuery by mutableStateOf("")
    val searchHistory = mutableStateListOf<String>()
    var language by mutableStateOf(loadLanguage())
    var appTheme by mutableStateOf(loadTheme())
    var notificationsEnabled by mutableStateOf(loadBoolean("notifications_enabled", true))
    var notificationIntervalMinutes by mutableIntStateOf(context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).getInt("notification_interval_minutes", 15))
    var offlineMode by mutableStateOf(loadBoolean("offline_mode", false))
    var widgetSourceType by mutableStateOf(loadWidgetSourceType())
    var widgetSourceValue by mutableStateOf(loadString("widget_source_value", ""))
    var widgetPeriod by mutableStateOf(loadWidgetPeriod())
    var widgetShowNew by mutableStateOf(loadBoolean("widget_show_new", true))
    var widgetShowOrders by mutableStateOf(loadBoolean("widget_show_orders", true))
    var widgetShowTurnover by mutableStateOf(loadBoolean("widget_show_turnover", false))
    var widgetShowAverage by mutableStateOf(loadBoolean("widget_show_average", false))
    var lastSync by mutableStateOf<LocalDateTime?>(null)
    val unreadOrderKeys = mutableStateListOf<String>()
    var quickState1 by mutableStateOf(loadQuickState(1, "Vaše platba byla přijata"))
    var quickState2 by mutableStateOf(loadQuickState(2, "Odesláno"))
    var quickState3 by mutableStateOf(loadQuickState(3, ""))
    private val executor = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    init {
        shops.addAll(ShopStorage.load(context))
        orders.addAll(OrderCache.load(context))
        searchHistory.addAll(loadSearchHistory())
        if (shops.isNotEmpty()) refreshOrders()
    }

    private fun loadBoolean(key: String, fallback: Boolean): Boolean = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).getBoolean(key, fallback)

    private fun loadString(key: String, fallback: String): String = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).getString(key, fallback) ?: fallback

    private fun loadWidgetSourceType() = runCatching { WidgetSourceType.valueOf(loadString("widget_source_type", WidgetSourceType.ALL.name)) }.getOrDefault(WidgetSourceType.ALL)

    private fun loadWidgetPeriod() = runCatching { WidgetPeriod.valueOf(loadString("widget_period", WidgetPeriod.TODAY.name)) }.getOrDefault(WidgetPeriod.TODAY)

    private fun loadTheme(): AppTheme {
        val prefs = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
        return runCatching { AppTheme.valueOf(prefs.getString("app_theme", AppTheme.DARK.name) ?: AppTheme.DARK.name) }.getOrDefault(AppTheme.DARK)
    }

    fun setTheme(value: AppTheme) {
        appTheme = value
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putString("app_theme", value.name).apply()
    }

    fun updateNotificationInterval(minutes: Int) {
        notificationIntervalMinutes = minutes
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putInt("notification_interval_minutes", minutes).apply()
        NotificationScheduler.schedule(context)
    }

    fun updateNotificationsEnabled(enabled: Boolean) {
        notificationsEnabled = enabled
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putBoolean("notifications_enabled", enabled).apply()
        if (enabled) NotificationScheduler.schedule(context) else NotificationScheduler.cancel(context)
    }

    fun updateOfflineMode(enabled: Boolean) {
        offlineMode = enabled
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putBoolean("offline_mode", enabled).apply()
        if (!enabled) refreshOrders()
    }

    fun refreshWidget() {
        OrderWidgetProvider.updateAll(context, orders, unreadOrderKeys.size)
    }

    fun setWidgetSource(type: WidgetSourceType, value: String = "") {
        widgetSourceType = type
        widgetSourceValue = value
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
            .edit()
            .putString("widget_source_type", type.name)
            .putString("widget_source_value", value)
            .apply()
        refreshWidget()
    }

    fun updateWidgetPeriod(value: WidgetPeriod) {
        widgetPeriod = value
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putString("widget_period", value.name).apply()
        refreshWidget()
    }


    fun setWidgetMetric(metric: String, enabled: Boolean) {
        when (metric) {
            "new" -> widgetShowNew = enabled
            "orders" -> widgetShowOrders = enabled
            "turnover" -> widgetShowTurnover = enabled
            "average" -> widgetShowAverage = enabled
        }
        // At least one metric must stay visible on the widget
        if (!widgetShowNew && !widgetShowOrders && !widgetShowTurnover && !widgetShowAverage) widgetShowOrders = true
        val prefs = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit()
        prefs.putBoolean("widget_show_new", widgetShowNew)
        prefs.putBoolean("widget_show_orders", widgetShowOrders)
        prefs.putBoolean("widget_show_turnover", widgetShowTurnover)
        prefs.putBoolean("widget_show_average", widgetShowAverage)
        prefs.apply()
        refreshWidget()
    }

    private fun loadLanguage(): AppLanguage = loadLanguage(context)

    fun changeLanguage(value: AppLanguage) {
        language = value
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putString("language", value.code).apply()
    }

    private fun loadQuickState(index: Int, fallback: String): String = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).getString("quick_state_$index", fallback) ?: fallback

    fun saveQuickState(index: Int, value: String) {
        when (index) { 1 -> quickState1 = value; 2 -> quickState2 = value; 3 -> quickState3 = value }
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putString("quick_state_$index", value).apply()
    }


    fun quickStateNames(): List<String> = listOf(quickState1, quickState2, quickState3).filter { it.isNotBlank() }

    fun quickStatesForShop(shopId: String, states: List<OrderState>): List<OrderState> {
        val shop = shops.firstOrNull { it.id == shopId } ?: return emptyList()
        val configured = shop.quickStatusIds
        if (configured.any { it > 0 }) {
            return configured.filter { it > 0 }.mapNotNull { id -> states.firstOrNull { it.id == id } }
        }
        // No per-shop configuration: fall back to the global quick state names
        return quickStateNames().mapNotNull { name -> findQuickState(name, states) }.distinctBy { it.id }
    }

    fun saveShopQuickStatuses(shopId: String, ids: List<Long>) {
        val index = shops.indexOfFirst { it.id == shopId }
        if (index < 0) return
        val current = shops[index]
        val cleaned = ids.take(3)
        // Always store exactly three slots, empty ones as 0
        val padded = cleaned + List((3 - cleaned.size).coerceAtLeast(0)) { 0L }
        shops[index] = current.copy(quickStatusIds = padded)
        ShopStorage.save(context, shops)
    }

    fun isUnread(order: OrderSummary): Boolean = unreadOrderKeys.contains("${order.shopId}-${order.id}")

    private fun markRead(order: OrderSummary) {
        val key = "${order.shopId}-${order.id}"
        unreadOrderKeys.remove(key)
        val prefs = context.getSharedPreferences("fenlezo_read_state", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("unread", unreadOrderKeys.toSet()).apply()
    }


    private fun loadSearchHistory(): List<String> {
        val prefs = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
        val raw = prefs.getString("search_history", "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { arr.optString(it) }
        }.getOrDefault(emptyList())
    }

    fun useSearch(value: String) {
        val clean = value.trim()
        searchQuery = clean
        if (clean.isNotBlank()) {
            searchHistory.remove(clean)
            searchHistory.add(0, clean)
            while (searchHistory.size > 8) searchHistory.removeAt(searchHistory.lastIndex)
            val arr = JSONArray(); searchHistory.forEach { arr.put(it) }
            context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().putString("search_history", arr.toString()).apply()
        }
    }

    fun clearSearchHistory() {
        searchHistory.clear()
        context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).edit().remove("search_history").apply()
    }

    fun importQr(raw: String, callback: (Boolean, String) -> Unit) {
        try {
            val obj = JSONObject(raw)
            val name = obj.optString("name").trim()
            val apiUrl = obj.optString("apiUrl").trim()
            val token = obj.optString("token").trim()
            require(name.isNotBlank() && apiUrl.startsWith("https://") && token.isNotBlank()) { "" }
            val existing = shops.firstOrNull { it.apiUrl == apiUrl }
            val shop = ShopConnection(
                id = existing?.id ?: UUID.randomUUID().toString(),
                name = name,
                apiUrl = apiUrl,
                token = token,
                color = existing?.color.orEmpty(),
                group = existing?.group.orEmpty(),
                enabled = existing?.enabled ?: true,
                currency = existing?.currency?.ifBlank { inferShopCurrency(apiUrl) } ?: inferShopCurrency(apiUrl),
                ignoredStatusIds = existing?.ignoredStatusIds ?: emptySet(),
                quickStatusIds = existing?.quickStatusIds ?: emptyList(),
                filteredStatusIds = existing?.filteredStatusIds ?: emptySet()
            )
            testShop(shop) { ok, message ->
                if (ok) saveShop(shop)
                callback(ok, message)
            }
        } catch (e: Exception) {
            callback(false, e.message?.ifBlank { null } ?: "Neplatný QR kód")
        }
    }

    fun filteredOrders(): List<OrderSummary> {
        val today = LocalDate.now()
        val fromDate = when (dateFilter) {
            DateFilter.TODAY -> today
            DateFilter.WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            DateFilter.MONTH -> today.withDayOfMonth(1)
            DateFilter.YEAR -> today.withDayOfYear(1)
            DateFilter.ALL -> LocalDate.MIN
        }
        val q = searchQuery.trim().lowercase(Locale.getDefault())
        return orders.filter { summary ->
            val date = parseOrderDate(summary.date)
            // A search query ignores the date period
            val inPeriod = q.isNotBlank() || dateFilter == DateFilter.ALL || date == null || !date.isBefore(fromDate)
            val summaryShop = shops.firstOrNull { it.id == summary.shopId }
            val shopOk = when {
                selectedShopId != null -> summary.shopId == selectedShopId
                selectedGroup != null -> summaryShop?.group == selectedGroup
                else -> true
            }
            val searchBlob = listOf(summary.customer, summary.reference, summary.id.toString(), summary.shopName, summary.searchableText).joinToString(" ").lowercase(Locale.getDefault())
            val searchOk = q.isBlank() || searchBlob.contains(q)
            val statusOk = !statusFilterEnabled || summaryShop == null || summaryShop.filteredStatusIds.isEmpty() || summaryShop.filteredStatusIds.contains(summary.statusId)
            inPeriod && shopOk && searchOk && statusOk
        }
    }

    fun selectAllShops() {
        selectedShopId = null
        selectedGroup = null
    }

    fun selectGroup(group: String) {
        selectedShopId = null
        selectedGroup = group
    }

    fun selectShop(shopId: String) {
        selectedGroup = null
        selectedShopId = shopId
    }

    fun moveShop(fromIndex: Int, toIndex: Int, saveImmediately: Boolean = true) {
        if (fromIndex !in shops.indices || toIndex !in shops.indices || fromIndex == toIndex) return
        val item = shops.removeAt(fromIndex)
        shops.add(toIndex, item)
        if (saveImmediately) saveShopOrder()
    }

    fun saveShopOrder() {
        ShopStorage.save(context, shops)
    }

    fun saveShop(shop: ShopConnection) {
        val index = shops.indexOfFirst { it.id == shop.id }
        if (index >= 0) shops[index] = shop else shops.add(shop)
        ShopStorage.save(context, shops)
        NotificationScheduler.schedule(context)
        refreshOrders()
    }


    fun setShopEnabled(shop: ShopConnection, enabled: Boolean) {
        val index = shops.indexOfFirst { it.id == shop.id }
        if (index >= 0) {
            shops[index] = shop.copy(enabled = enabled)
            ShopStorage.save(context, shops)
            if (!enabled) {
                orders.removeAll { it.shopId == shop.id }
                OrderCache.save(context, orders)
                OrderWidgetProvider.updateAll(context, orders, unreadOrderKeys.size)
            } else refreshOrders()
        }
    }

    fun deleteShop(shop: ShopConnection) {
        shops.removeAll { it.id == shop.id }
        ShopStorage.save(context, shops)
        orders.removeAll { it.shopId == shop.id }
        OrderCache.save(context, orders)
        OrderWidgetProvider.updateAll(context, orders, unreadOrderKeys.size)
        if (selectedShopId == shop.id) selectedShopId = null
    }

    fun loadOrderStatesForShop(shopId: String, callback: (Result<List<OrderState>>) -> Unit) {
        val shop = shops.firstOrNull { it.id == shopId } ?: run {
            callback(Result.failure(IllegalStateException("E-shop nebyl nalezen")))
            return
        }
        executor.execute {
            val result = runCatching { ApiClient.loadStates(shop) }
            main.post { callback(result) }
        }
    }

    fun testShop(shop: ShopConnection, callback: (Boolean, String) -> Unit) {
        executor.execute {
            try {
                ApiClient.loadStates(shop)
                main.post { callback(true, "Připojení funguje") }
            } catch (e: Exception) {
                main.post { callback(false, e.message ?: "") }
            }
        }
    }

    fun refreshOrders() {
        if (offlineMode) {
            orders.clear()
            orders.addAll(OrderCache.load(context))
            loading = false
            error = null
            OrderWidgetProvider.updateAll(context, orders, unreadOrderKeys.size)
            return
        }
        if (shops.none { it.enabled }) {
            orders.clear()
            error = null
            return
        }
        loading = true
        error = null
        val shopsSnapshot = shops.filter { it.enabled }
        executor.execute {
            val allOrders = mutableListOf<OrderSummary>()
            val failures = mutableListOf<String>()
            shopsSnapshot.forEach { shop ->
                try {
                    allOrders.addAll(ApiClient.loadOrders(shop))
                } catch (e: Exception) {
                    failures.add("${shop.name}: ${e.message ?: "chyba připojení"}")
                }
            }
            allOrders.sortByDescending { parseOrderDateTime(it.date) ?: LocalDateTime.MIN }
            main.post {
                val prefs = context.getSharedPreferences("fenlezo_read_state", Context.MODE_PRIVATE)
                val currentKeys = allOrders.map { "${it.shopId}-${it.id}" }.toSet()
                val knownKeys = prefs.getStringSet("known", emptySet())?.toSet() ?: emptySet()
                val newUnread = prefs.getStringSet("unread", emptySet())?.toMutableSet() ?: mutableSetOf()
                // On the first sync nothing is known yet, so nothing is marked unread
                if (knownKeys.isNotEmpty()) newUnread.addAll(currentKeys - knownKeys)
                newUnread.retainAll(currentKeys)
                prefs.edit().putStringSet("known", knownKeys + currentKeys).putStringSet("unread", newUnread).apply()
                unreadOrderKeys.clear()
                unreadOrderKeys.addAll(newUnread)
                orders.clear()
                orders.addAll(allOrders)
                OrderCache.save(context, allOrders)
                OrderWidgetProvider.updateAll(context, allOrders, newUnread.size)
                loading = false
                lastSync = LocalDateTime.now()
                error = if (failures.isEmpty()) null else failures.joinToString("\n")
            }
        }
    }

    fun openOrder(order: OrderSummary) {
        markRead(order)
        if (offlineMode) {
            error = ""
            return
        }
        val shop = shops.firstOrNull { it.id == order.shopId } ?: return
        detailLoading = true
        error = null
        executor.execute {
            try {
                val detail = ApiClient.loadOrder(shop, order.id)
                val states = ApiClient.loadStates(shop)
                main.post {
                    selectedOrder = detail
                    orderStates = states
                    detailLoading = false
                    val index = orders.indexOfFirst { it.shopId == detail.shopId && it.id == detail.id }
                    if (index >= 0) {
                        val customer = listOf(detail.customer, detail.email, detail.phone, detail.address, detail.trackingNumber, detail.carrier, detail.payment)
                        val products = detail.products.flatMap { listOf(it.name, it.variant, it.sku) }
                        orders[index] = orders[index].copy(searchableText = (customer + products).joinToString(" "))
                        OrderCache.save(context, orders)
                    }
                }
            } catch (e: Exception) {
                main.post {
                    detailLoading = false
                    error = e.message ?: "Detail objednávky se nepodařilo načíst"
                }
            }
        }
    }

    fun openAdjacentOrder(current: OrderDetail, direction: Int) {
        val list = filteredOrders()
        val index = list.indexOfFirst { it.shopId == current.shopId && it.id == current.id }
        if (index < 0) return
        val targetIndex = index + direction
        if (targetIndex in list.indices) openOrder(list[targetIndex])
    }

    fun changeOrderState(detail: OrderDetail, state: OrderState, sendEmail: Boolean) {
        val shop = shops.firstOrNull { it.id == detail.shopId } ?: return
        detailLoading = true
        executor.execute {
            try {
                val updated = ApiClient.changeState(shop, detail.id, state.id, sendEmail)
                main.post {
                    selectedOrder = updated
                    detailLoading = false
                    refreshOrders()
                }
            } catch (e: Exception) {
                main.post {
                    detailLoading = false
                    error = e.message ?: "Stav objednávky se nepodařilo změnit"
                }
            }
        }
    }

    fun downloadOrderDocument(detail: OrderDetail, type: String, callback: (Result<File>) -> Unit) {
        val shop = shops.firstOrNull { it.id == detail.shopId } ?: run {
            callback(Result.failure(IllegalStateException("E-shop nebyl nalezen")))
            return
        }
        executor.execute {
            val result = runCatching {
                val bytes = ApiClient.downloadDocument(shop, detail.id, type)
                val safeName = when (type) {
                    "invoice" -> "invoice"
                    "delivery_slip" -> "delivery-slip"
                    else -> "carrier-label"
                }
                val file = File(context.cacheDir, "$safeName-${detail.reference}.pdf")
                require(file.canonicalFile.parentFile == context.cacheDir.canonicalFile) { "Neplatný název dokumentu" }
                file.writeBytes(bytes)
                file
            }
            main.post { callback(result) }
        }
    }
}

/** The saved language, else the device's; OrderProductCard reads it too. */
fun loadLanguage(context: Context): AppLanguage {
    val prefs = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
    val saved = prefs.getString("language", null)
    if (saved != null) return AppLanguage.entries.firstOrNull { it.code == saved } ?: AppLanguage.CS
    val device = Locale.getDefault().language
    return AppLanguage.entries.firstOrNull { it.code == device } ?: AppLanguage.EN
}
