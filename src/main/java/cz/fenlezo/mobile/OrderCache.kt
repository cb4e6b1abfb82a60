/*
 * Stores a list of order summaries as one JSON array string in private SharedPreferences and reads
 * it back. save writes each order's fields under fixed keys and overwrites the whole stored list,
 * and load reads them back by the same keys. The key names in the two methods must therefore
 * change together.
 */
package cz.fenlezo.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OrderCache {
    private const val PREFS = "fenlezo_cache"
    private const val KEY = "orders"

    fun save(context: Context, orders: List<OrderSummary>) {
        val array = JSONArray()
        // Only the first 1000 orders are cached
        orders.take(1000).forEach { order ->
            array.put(JSONObject().apply {
                put("shopId", order.shopId)
                put("shopName", order.shopName)
                put("id", order.id)
                put("reference", order.reference)
                put("customer", order.customer)
                put("total", order.total)
                put("status", order.status)
                put("statusId", order.statusId)
                put("statusColor", order.statusColor)
                put("date", order.date)
                put("searchableText", order.searchableText)
            })
        }
        // apply writes in the background, and each save replaces the previous list as a whole.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, array.toString())
            .apply()
    }

    fun load(context: Context): List<OrderSummary> {
        // Any parse error, such as corrupt text or an element that is not an object, makes the
        // whole load return an empty list rather than a partial one.
        return runCatching {
            // If nothing has been saved yet, the fallback empty array yields an empty list.
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "[]")
                ?: "[]"
            val array = JSONArray(raw)
            val result = mutableListOf<OrderSummary>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // A field missing from an entry becomes an empty string, or 0 for id and statusId,
                // through the opt getters.
                result.add(
                    OrderSummary(
                        shopId = item.optString("shopId"),
                        shopName = item.optString("shopName"),
                        id = item.optLong("id"),
                        reference = item.optString("reference"),
                        customer = item.optString("customer"),
                        total = item.optString("total"),
                        status = item.optString("status"),
                        statusId = item.optLong("statusId"),
                        statusColor = item.optString("statusColor"),
                        date = item.optString("date"),
                        searchableText = item.optString("searchableText")
                    )
                )
            }
            result
        }.getOrDefault(emptyList())
    }
}
