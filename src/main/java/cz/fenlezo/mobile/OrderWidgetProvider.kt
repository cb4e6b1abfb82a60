/*
 * Renders a home-screen order summary widget: orders are filtered by a configured shop or shop
 * group and by a date period, then counted, checked against stored unread keys, and totalled in
 * their most frequent currency. onEnabled, onUpdate and onReceive (for the two handled actions)
 * call updateFromStorage, which loads the order cache and passes it to updateAll. updateAll reads
 * widget settings from the "fenlezo_mobile" preferences and read state from "fenlezo_read_state",
 * then builds one RemoteViews per widget id with up to four metric rows and a click that opens
 * MainActivity.
 */
package cz.fenlezo.mobile

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate

class OrderWidgetProvider : AppWidgetProvider() {
    /**
     * Called when the first instance is placed, so every instance is refreshed without waiting for
     * a scheduled update.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        updateFromStorage(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        updateFromStorage(context, manager, ids)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // After the app package is replaced, every instance is redrawn from storage.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            updateFromStorage(context)
        }
    }

    companion object {
        /**
         * With the default manager and ids, every instance of this provider is updated. The unread
         * argument is ignored; the new-order count comes from stored read state instead.
         */
        fun updateAll(
            context: Context,
            orders: List<OrderSummary>,
            @Suppress("UNUSED_PARAMETER") unread: Int,
            manager: AppWidgetManager = AppWidgetManager.getInstance(context),
            ids: IntArray = manager.getAppWidgetIds(ComponentName(context, OrderWidgetProvider::class.java))
        ) {
            val prefs = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
            // valueOf throws on an unknown stored name, and runCatching turns that into ALL.
            val sourceType = runCatching { WidgetSourceType.valueOf(prefs.getString("widget_source_type", WidgetSourceType.ALL.name)!!) }
                .getOrDefault(WidgetSourceType.ALL)
            val sourceValue = prefs.getString("widget_source_value", "") ?: ""
            // If loading shops fails, the list is empty, so GROUP matches no order and the SHOP
            // label falls back to its generic text.
            val shops = runCatching { ShopStorage.load(context) }.getOrDefault(emptyList())

            val sourceOrders = orders.filter { order ->
                when (sourceType) {
                    WidgetSourceType.ALL -> true
                    WidgetSourceType.SHOP -> order.shopId == sourceValue
                    // An order whose shop is missing from the list yields null, which never equals
                    // the String sourceValue.
                    WidgetSourceType.GROUP -> shops.firstOrNull { it.id == order.shopId }?.group == sourceValue
                }
            }

            val period = runCatching { WidgetPeriod.valueOf(prefs.getString("widget_period", WidgetPeriod.TODAY.name)!!) }
                .getOrDefault(WidgetPeriod.TODAY)
            val today = LocalDate.now()
            // Both ends of the range are inclusive: on the 10th, LAST_7_DAYS starts on the 4th,
            // covering the seven days 4 through 10.
            val startDate = when (period) {
                WidgetPeriod.TODAY -> today
                WidgetPeriod.LAST_7_DAYS -> today.minusDays(6)
                WidgetPeriod.MONTH_TO_DATE -> today.withDayOfMonth(1)
            }
            val periodOrders = sourceOrders.filter { order ->
                val date = parseOrderDate(order.date) ?: return@filter false
                !date.isBefore(startDate) && !date.isAfter(today)
            }

            // Keys have the form "shopId-orderId", matching the string built in the count below.
            val unreadKeys = context
                .getSharedPreferences("fenlezo_read_state", Context.MODE_PRIVATE)
                .getStringSet("unread", emptySet())
                .orEmpty()
            val newCount = periodOrders.count { order ->
                unreadKeys.contains("${order.shopId}-${order.id}")
            }

            // Turnover is summed only in the most common currency
            val parsed = periodOrders.mapNotNull { order -> parseMoney(order.total) }
            // Picks the currency used by the most parsed orders; on a tie, maxByOrNull keeps the
            // first maximal entry it meets, and no parsed orders gives an empty string.
            val currency = parsed
                .groupingBy { it.currency }
                .eachCount()
                .maxByOrNull { it.value }
                ?.key
                .orEmpty()

            // With CZK totals of 100, 200 and 300 plus one EUR order of 10, the currency is CZK
            // and turnover is 600.
            val turnover = parsed
                .filter { it.currency == currency }
                .sumOf { it.amount }

            // The divisor is the count of all period orders, so the example above gives 600 / 4 =
            // 150; zero orders give 0.0 instead of dividing by zero.
            val average = if (periodOrders.isEmpty()) 0.0 else turnover / periodOrders.size

            val sourceLabel = when (sourceType) {
                WidgetSourceType.ALL -> "Všechny e-shopy"
                WidgetSourceType.SHOP -> shops.firstOrNull { it.id == sourceValue }?.name ?: "Vybraný e-shop"
                WidgetSourceType.GROUP -> "Skupina ${sourceValue.ifBlank { "—" }}"
            }
            val periodLabel = when (period) {
                WidgetPeriod.TODAY -> "Dnes"
                WidgetPeriod.LAST_7_DAYS -> "Posledních 7 dní"
                WidgetPeriod.MONTH_TO_DATE -> "Od začátku měsíce"
            }

            // Each entry holds the label, the display value and true for money metrics.
            val allMetrics = mutableListOf<Triple<String, String, Boolean>>()
            if (prefs.getBoolean("widget_show_new", true)) allMetrics += Triple("Nové", newCount.toString(), false)
            if (prefs.getBoolean("widget_show_orders", true)) allMetrics += Triple("Objednávky", periodOrders.size.toString(), false)
            if (prefs.getBoolean("widget_show_turnover", false)) allMetrics += Triple("Obrat${if (currency.isBlank()) "" else " ($currency)"}", formatFullMoney(turnover, currency), true)
            if (prefs.getBoolean("widget_show_average", false)) allMetrics += Triple("Průměr objednávky${if (currency.isBlank()) "" else " ($currency)"}", formatFullMoney(average, currency), true)
            // If every metric is switched off, the order count is shown so the widget is never
            // blank.
            if (allMetrics.isEmpty()) allMetrics += Triple("Objednávky", periodOrders.size.toString(), false)
            // The layout has exactly four row slots.
            val visibleMetrics = allMetrics.take(4)

            ids.forEach { id ->
                val views = RemoteViews(context.packageName, R.layout.widget_orders)
                views.setTextViewText(R.id.widget_subtitle, "$sourceLabel  •  $periodLabel")

                val valueIds = intArrayOf(R.id.widget_value_1, R.id.widget_value_2, R.id.widget_value_3, R.id.widget_value_4)
                val labelIds = intArrayOf(R.id.widget_label_1, R.id.widget_label_2, R.id.widget_label_3, R.id.widget_label_4)
                val rowIds = intArrayOf(R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4)
                // Rows without a metric are set to GONE so they take no space.
                rowIds.forEachIndexed { index, rowId ->
                    val metric = visibleMetrics.getOrNull(index)
                    views.setViewVisibility(rowId, if (metric == null) View.GONE else View.VISIBLE)
                    if (metric != null) {
                        views.setTextViewText(labelIds[index], metric.first)
                        views.setTextViewText(valueIds[index], metric.second)
                    }
                }

                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Using the widget id as request code keeps a distinct PendingIntent per instance;
                // FLAG_IMMUTABLE is required on Android 12 and later.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    id,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
                manager.updateAppWidget(id, views)
            }
        }

        private fun updateFromStorage(
            context: Context,
            manager: AppWidgetManager = AppWidgetManager.getInstance(context),
            ids: IntArray = manager.getAppWidgetIds(ComponentName(context, OrderWidgetProvider::class.java))
        ) {
            // A failed cache load yields an empty list, so the widget shows zero counts rather
            // than stale values.
            val orders = runCatching { OrderCache.load(context) }.getOrDefault(emptyList())
            updateAll(context, orders, unread = 0, manager = manager, ids = ids)
        }
    }
}
