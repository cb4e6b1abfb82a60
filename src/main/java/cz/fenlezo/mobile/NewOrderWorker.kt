/*
 * Runs in the background to find new orders for every enabled shop. For each shop it keeps the
 * highest order ID seen in the "fenlezo_notifications" preferences. Orders above that ID trigger
 * notifications in ascending ID order, and the stored ID then advances. A failure in one shop does
 * not stop the others, but it makes the whole run ask for a retry.
 */
package cz.fenlezo.mobile

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Kontroluje objednávky připojených e-shopů a při novém ID zobrazí oznámení. */
class NewOrderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        try {
            val settingsStore = applicationContext.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
            // With notifications off or offline mode on, the run reports success so WorkManager
            // does not retry.
            if (!settingsStore.getBoolean("notifications_enabled", true) || settingsStore.getBoolean("offline_mode", false)) return@withContext Result.success()
            val shops = ShopStorage.load(applicationContext).filter { it.enabled }
            val store = applicationContext.getSharedPreferences("fenlezo_notifications", Context.MODE_PRIVATE)
            var hadError = false
            shops.forEach { shop ->
                try {
                    val orders = ApiClient.loadOrders(shop)
                    // A shop with no orders leaves its stored ID untouched.
                    val newest = orders.maxByOrNull { it.id } ?: return@forEach
                    val key = "last_${shop.id}"
                    val previous = store.getLong(key, 0L)
                    // 0 means no baseline yet. The first run for a shop only records its newest
                    // ID, so existing orders raise no notifications.
                    if (previous == 0L) { store.edit().putLong(key, newest.id).apply(); return@forEach }
                    if (newest.id > previous) {
                        // Example: previous 100 and orders 99, 103, 101 notify for 101, then 103,
                        // and store 103.
                        orders.filter { it.id > previous }.sortedBy { it.id }.forEach { NotificationHelper.show(applicationContext, it) }
                        store.edit().putLong(key, newest.id).apply()
                    }
                } catch (e: Exception) { hadError = true }
            }
            // Shops that succeeded have already saved their new IDs, so a retry does not notify
            // their orders again.
            if (hadError) Result.retry() else Result.success()
        } catch (e: Exception) { Result.retry() }
    }
}
