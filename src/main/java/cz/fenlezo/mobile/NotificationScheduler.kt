/*
 * Keeps the background checks for new orders in step with the user's settings. If notifications
 * are off, schedule cancels both jobs. Otherwise it registers a recurring NewOrderWorker run and a
 * one-off run, both of which wait for a network connection. Both jobs use fixed unique names, so
 * calling schedule again updates or replaces them instead of adding duplicates.
 */
package cz.fenlezo.mobile

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NotificationScheduler {
    private const val PERIODIC_WORK = "fenlezo_new_orders_periodic"
    private const val IMMEDIATE_WORK = "fenlezo_new_orders_immediate"

    fun schedule(context: Context) {
        // A missing setting counts as enabled, so work is scheduled until the user turns it off.
        val enabled = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
            .getBoolean("notifications_enabled", true)
        if (!enabled) {
            cancel(context)
            return
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 15 minutes is the shortest periodic interval WorkManager allows
        val intervalMinutes = context.getSharedPreferences("fenlezo_mobile", Context.MODE_PRIVATE)
            .getInt("notification_interval_minutes", 15)
            .coerceAtLeast(15)
            .toLong()

        // With a stored interval of 5 the job repeats every 15 minutes, while 30 is kept as it is.
        val periodicRequest = PeriodicWorkRequestBuilder<NewOrderWorker>(intervalMinutes, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // UPDATE keeps the existing periodic job but applies the new interval and constraints to
        // it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )

        // The one-off run checks as soon as the network allows instead of waiting a full period,
        // and REPLACE drops any earlier one still pending.
        val immediateRequest = OneTimeWorkRequestBuilder<NewOrderWorker>()
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK,
            ExistingWorkPolicy.REPLACE,
            immediateRequest
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK)
        WorkManager.getInstance(context).cancelUniqueWork(IMMEDIATE_WORK)
    }
}
