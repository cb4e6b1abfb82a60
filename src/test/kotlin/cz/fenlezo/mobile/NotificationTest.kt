package cz.fenlezo.mobile

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** New-order notifications: the scheduled works, NewOrderWorker, and MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule val host = TestHost()
    private val notifications get() = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
    private val settings get() = appContext.getSharedPreferences("fenlezo_mobile", 0)

    private fun work(name: String) = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(name).get().filter { it.state != WorkInfo.State.CANCELLED }
    private fun check(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<NewOrderWorker>(appContext).build().doWork() }
    private fun allowNotifications() = shadowOf(appContext as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test fun scheduleEnqueuesThePeriodicAndTheImmediateCheck() {
        settings.edit().putInt("notification_interval_minutes", 5).commit()
        NotificationScheduler.schedule(appContext)
        assertEquals(TimeUnit.MINUTES.toMillis(15), work("fenlezo_new_orders_periodic").single().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(1, work("fenlezo_new_orders_immediate").size)
        settings.edit().putInt("notification_interval_minutes", 45).commit()
        NotificationScheduler.schedule(appContext)
        assertEquals(TimeUnit.MINUTES.toMillis(45), work("fenlezo_new_orders_periodic").single().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test fun theWorkerKeepsABaselineThenAnnouncesNewOrdersOldestFirst() {
        allowNotifications()
        val server = host.server("shop-a.json")
        ShopStorage.save(appContext, listOf(host.shop(server, "Keramika")))
        assertEquals(ListenableWorker.Result.success(), check())
        assertTrue(notifications.isEmpty())
        server.placeOrder(104, 105, "FIRSTNW")
        server.placeOrder(103, 106, "SECONDN")
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals(listOf("#FIRSTNW · Jana Nováková · 1 234,50 Kč", "#SECONDN · Petr Svoboda · 499,00 Kč"), notifications.map { it.extras.getString(NotificationCompat.EXTRA_TEXT) })
        val first = notifications.first()
        assertEquals("new_orders", first.channelId)
        assertEquals(R.drawable.ic_notification, first.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals(2, notifications.size)
    }

    @Test fun nothingIsPostedWhenOffOfflineOrNotAllowed() {
        val server = host.server("shop-a.json")
        ShopStorage.save(appContext, listOf(host.shop(server, "Keramika")))
        check()
        server.placeOrder(104, 105, "FIRSTNW")
        assertEquals(ListenableWorker.Result.success(), check())
        server.placeOrder(104, 106, "SECONDN")
        allowNotifications()
        settings.edit().putBoolean("notifications_enabled", false).commit()
        assertEquals(ListenableWorker.Result.success(), check())
        settings.edit().putBoolean("notifications_enabled", true).putBoolean("offline_mode", true).commit()
        assertEquals(ListenableWorker.Result.success(), check())
        assertTrue(notifications.isEmpty())
    }

    @Test fun aFailingShopMakesTheRunRetryWhileTheOthersAdvance() {
        allowNotifications()
        val a = host.server("shop-a.json")
        val b = host.server("shop-b.json")
        ShopStorage.save(appContext, listOf(host.shop(a, "Keramika"), host.shop(b, "Deky", token = "expired")))
        assertEquals(ListenableWorker.Result.retry(), check())
        assertEquals(104L, appContext.getSharedPreferences("fenlezo_notifications", 0).getLong("last_Keramika", 0))
        a.placeOrder(104, 105, "FIRSTNW")
        assertEquals(ListenableWorker.Result.retry(), check())
        assertEquals(1, notifications.size)
    }

    @Test fun mainActivityCreatesTheChannelSchedulesTheChecksAndAsksForThePermission() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(appContext.getSystemService(NotificationManager::class.java).getNotificationChannel("new_orders"))
        assertEquals(1, work("fenlezo_new_orders_periodic").size)
        assertEquals(1, work("fenlezo_new_orders_immediate").size)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
