/*
 * Posts new-order notifications on one high-importance channel. show follows the same
 * "notifications_enabled" flag the worker reads and recreates the channel on each call. It returns
 * silently when the Android 13+ permission is missing. Tapping a notification opens MainActivity
 * and dismisses the notification.
 */
package cz.fenlezo.mobile

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/** Správa notifikačního kanálu; samotné volání show kontroluje uložený přepínač. */
object NotificationHelper {
    /**
     * The same ID ties the channel created in createChannel to every notification built in show.
     */
    private const val CHANNEL = "new_orders"

    fun createChannel(context: Context) {
        // Re-creating a channel with an existing ID does not change the importance the user may
        // have set. Repeated calls are therefore harmless.
        val channel = NotificationChannel(CHANNEL, "Nové objednávky", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "Upozornění na nové objednávky z připojených e-shopů"
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun show(context: Context, order: OrderSummary) {
        val enabled = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE).getBoolean("notifications_enabled", true)
        if (!enabled) return
        // The worker may call show before any activity has run, so the channel is ensured here
        // too.
        createChannel(context)
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val intent = Intent(context, MainActivity::class.java)
        // The request code is the order ID, so each order gets its own PendingIntent instead of
        // sharing one. FLAG_IMMUTABLE is required from Android 12.
        val pending = PendingIntent.getActivity(context, order.id.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Nová objednávka · ${order.shopName}")
            .setContentText("#${order.reference} · ${order.customer} · ${order.total}")
            .setStyle(NotificationCompat.BigTextStyle().bigText("${order.customer}\n${order.total}\n${order.status}"))
            .setContentIntent(pending).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).build()
        // The ID mixes the shop and the order, so equal order IDs in different shops do not
        // replace each other. For example, a shop hash of 2 and order 5 give 67. The Long result
        // is truncated to an Int.
        context.getSystemService(NotificationManager::class.java).notify((order.shopId.hashCode() * 31 + order.id).toInt(), notification)
    }
}
