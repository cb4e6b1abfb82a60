/*
 * Keeps the shop list as one JSON array string in private SharedPreferences, passed through
 * CryptoBox both ways. save serializes every ShopConnection field and replaces the stored value;
 * load reverses this and fills defaults for missing optional keys. On a first load without the new
 * key, a non-empty plain array under "shops" is re-saved through CryptoBox.encrypt and removed.
 * Any load failure yields an empty list.
 */
package cz.fenlezo.mobile

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ShopStorage {

    private const val PREFS = "fenlezo_mobile"
    private const val KEY = "shops_encrypted"

    /**
     * Keeps stored order; one malformed entry, a missing required field or a CryptoBox.decrypt
     * failure discards the whole list through the catch below.
     */
    fun load(context: Context): List<ShopConnection> {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY, null)
            val json = if (stored != null) {
                CryptoBox.decrypt(stored)
            } else {
                // dosud nezašifrováno → použít a rovnou zašifrovat
                val legacy = prefs.getString("shops", "[]") ?: "[]"
                // An absent or empty legacy array writes nothing, so this branch runs again on
                // later loads until save stores the new key.
                if (legacy != "[]") {
                    prefs.edit().putString(KEY, CryptoBox.encrypt(legacy)).remove("shops").apply()
                }
                legacy
            }
            val arr = JSONArray(json)
            val out = mutableListOf<ShopConnection>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Migrace: existující e-shopy bez měny si ji odvodí z apiUrl
                val shopApiUrl = o.optString("apiUrl", "")
                // optLong gives 0 for non-numeric elements; the sets drop duplicate ids while the
                // quick list keeps order and repeats.
                val ignored = mutableSetOf<Long>()
                o.optJSONArray("ignoredStatusIds")?.let { ia ->
                    for (j in 0 until ia.length()) ignored.add(ia.optLong(j))
                }
                val quick = mutableListOf<Long>()
                o.optJSONArray("quickStatusIds")?.let { ia ->
                    for (j in 0 until ia.length()) quick.add(ia.optLong(j))
                }
                val filt = mutableSetOf<Long>()
                o.optJSONArray("filteredStatusIds")?.let { ia ->
                    for (j in 0 until ia.length()) filt.add(ia.optLong(j))
                }
                // id, name, apiUrl and token throw if missing; the currency default is evaluated
                // for every entry but used only when the key is absent.
                out.add(
                    ShopConnection(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        apiUrl = o.getString("apiUrl"),
                        token = o.getString("token"),
                        color = o.optString("color", "#1565C0"),
                        group = o.optString("group", ""),
                        enabled = o.optBoolean("enabled", true),
                        currency = o.optString("currency", inferShopCurrency(shopApiUrl)),
                        ignoredStatusIds = ignored,
                        quickStatusIds = quick,
                        filteredStatusIds = filt
                    )
                )
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the stored list with exactly the given shops, writing every key load reads.
     */
    fun save(context: Context, shops: List<ShopConnection>) {
        val arr = JSONArray()
        shops.forEach {
            val o = JSONObject()
            o.put("id", it.id)
            o.put("name", it.name)
            o.put("apiUrl", it.apiUrl)
            o.put("token", it.token)
            o.put("color", it.color)
            o.put("group", it.group)
            o.put("enabled", it.enabled)
            o.put("currency", it.currency)
            o.put("ignoredStatusIds", JSONArray(it.ignoredStatusIds.toList()))
            o.put("quickStatusIds", JSONArray(it.quickStatusIds))
            o.put("filteredStatusIds", JSONArray(it.filteredStatusIds.toList()))
            arr.put(o)
        }
        // apply updates memory at once and writes to disk asynchronously, so an immediate load
        // sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, CryptoBox.encrypt(arr.toString()))
            .apply()
    }
}
