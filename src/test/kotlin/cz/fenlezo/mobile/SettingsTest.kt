/*
 * Checks that each AppState setting is written through, so that a second AppState reads it back,
 * and that some settings act at once. The theme changes the colour MainActivity draws, the
 * language follows the device locale, the notification switch and interval schedule or cancel
 * WorkManager jobs, and search history keeps a capped, most-recent-first list. Native graphics
 * mode is needed so that drawing the decor view yields real pixels. TestHost runs before the empty
 * compose rule, so the host is ready when MainActivity launches.
 */
package cz.fenlezo.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** AppState's settings calls: each persisted and seen by a new AppState, and acting where it should. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0) val host = TestHost()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Cancelled work still shows up in the unique-work info, so it is filtered out and only live
     * schedules are counted.
     */
    private fun works(name: String) = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(name).get().filter { it.state != WorkInfo.State.CANCELLED }

    /**
     * Launches MainActivity, lets compose settle, draws the whole window into a bitmap and samples
     * the pixel centred horizontally, 20 pixels above the bottom edge, as the screen background.
     */
    private fun backgroundPixel(): Int = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        rule.waitForIdle()
        var pixel = 0
        scenario.onActivity {
            val root = it.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(root.width / 2, root.height - 20)
        }
        pixel
    }

    @Test fun themeIsSavedAndMainActivitysSchemeFollowsIt() {
        AppState(appContext).setTheme(AppTheme.LIGHT)
        assertEquals(AppTheme.LIGHT, AppState(appContext).appTheme)
        assertEquals(0xFFF5F7FB.toInt(), backgroundPixel())
        AppState(appContext).setTheme(AppTheme.DARK)
        assertEquals(0xFF050910.toInt(), backgroundPixel())
    }

    @Test fun languageFollowsTheDeviceUntilOneIsChosenAndIsRestored() {
        val device = Locale.getDefault()
        try {
            Locale.setDefault(Locale("sk"))
            assertEquals(AppLanguage.SK, AppState(appContext).language)
            Locale.setDefault(Locale("ja"))
            // A device locale the app does not offer falls back to English.
            assertEquals(AppLanguage.EN, AppState(appContext).language)
            val state = AppState(appContext)
            state.changeLanguage(AppLanguage.DE)
            assertEquals("Bestellungen", I18n.t(state.language, "orders"))
            assertEquals(AppLanguage.DE, AppState(appContext).language)
        } finally {
            Locale.setDefault(device)
        }
    }

    @Test fun notificationSwitchAndIntervalScheduleOrCancelTheChecks() {
        val state = AppState(appContext)
        state.updateNotificationsEnabled(false)
        assertTrue(works("fenlezo_new_orders_periodic").isEmpty() && works("fenlezo_new_orders_immediate").isEmpty())
        assertFalse(AppState(appContext).notificationsEnabled)
        state.updateNotificationsEnabled(true)
        // With the switch on, setting the interval leaves exactly one periodic job with a
        // 30-minute period, plus one immediate check.
        state.updateNotificationInterval(30)
        assertEquals(TimeUnit.MINUTES.toMillis(30), works("fenlezo_new_orders_periodic").single().periodicityInfo!!.repeatIntervalMillis)
        assertEquals(1, works("fenlezo_new_orders_immediate").size)
        assertEquals(30, AppState(appContext).notificationIntervalMinutes)
    }

    @Test fun offlineModeAndSearchHistoryPersist() {
        val state = AppState(appContext)
        state.updateOfflineMode(true)
        assertTrue(AppState(appContext).offlineMode)
        (1..10).forEach { state.useSearch(" query $it ") }
        // The padded queries are stored trimmed. Repeating query 5 moves it to the front rather
        // than adding a duplicate, and the empty query is not stored. Of the ten queries only
        // eight are kept, so queries 1 and 2 fall off.
        state.useSearch("query 5")
        state.useSearch("")
        val expected = listOf("query 5", "query 10", "query 9", "query 8", "query 7", "query 6", "query 4", "query 3")
        assertEquals(expected, state.searchHistory.toList())
        assertEquals(expected, AppState(appContext).searchHistory.toList())
        state.clearSearchHistory()
        assertTrue(AppState(appContext).searchHistory.isEmpty())
    }
}
