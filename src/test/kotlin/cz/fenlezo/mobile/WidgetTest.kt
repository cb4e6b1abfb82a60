/*
 * Checks OrderWidgetProvider through Robolectric's widget shadow, placing a widget before each
 * test and reading its rows back from the views the provider set. AppState's source, period and
 * metric settings redraw the widget, while the platform's update and package-replaced broadcasts
 * render it from OrderCache. updateAll is also called directly with built orders to test period
 * windows and money totals. parseMoney and formatFullMoney are then checked on their own.
 */
package cz.fenlezo.mobile

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget as the platform and AppState drive it, and the money rules under it. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val host = TestHost()
    /**
     * Holds the id of the widget that placeWidget creates; it is reassigned before every test.
     */
    private var widget = 0
    private val manager get() = AppWidgetManager.getInstance(appContext)

    @Before fun placeWidget() {
        widget = shadowOf(manager).createWidget(OrderWidgetProvider::class.java, R.layout.widget_orders)
    }

    private fun text(id: Int) = shadowOf(manager).getViewFor(widget).findViewById<TextView>(id).text.toString()
    /**
     * Pairs each of the four row views with its label and value view, keeps only the visible rows
     * and returns their texts, so switched-off metrics drop out.
     */
    private fun rows() = listOf(R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3, R.id.widget_row_4).zip(listOf(R.id.widget_label_1, R.id.widget_label_2, R.id.widget_label_3, R.id.widget_label_4))
        .zip(listOf(R.id.widget_value_1, R.id.widget_value_2, R.id.widget_value_3, R.id.widget_value_4))
        .filter { (ids, _) -> shadowOf(manager).getViewFor(widget).findViewById<View>(ids.first).visibility == View.VISIBLE }
        .map { (ids, value) -> text(ids.second) to text(value) }

    /**
     * A null date becomes an unreadable text, so the tests cover how the widget treats orders
     * without a date.
     */
    private fun order(id: Long, date: LocalDate?, total: String, shopId: String = "a") =
        OrderSummary(shopId, "Shop $shopId", id, "R$id", "C", total, "S", 1, "#000", date?.let { "$it 10:00:00" } ?: "soon")

    @Test fun rendersTheCachedOrdersOnUpdateAndFollowsAppStatesSourcePeriodAndMetrics() {
        val a = host.server("shop-a.json")
        val b = host.server("shop-b.json")
        ShopStorage.save(appContext, listOf(host.shop(a, "Keramika", group = "A"), host.shop(b, "Deky", token = "token-shop-b.json", group = "B")))
        val state = AppState(appContext)
        // AppState loads both stubs when it is created; the assertions wait until loading ends.
        awaitUntil { !state.loading }
        assertEquals("Všechny e-shopy  •  Dnes", text(R.id.widget_subtitle))
        assertEquals(listOf("Nové" to "0", "Objednávky" to "3"), rows())
        state.setWidgetSource(WidgetSourceType.GROUP, "B")
        assertEquals("Skupina B  •  Dnes", text(R.id.widget_subtitle))
        // Group B holds only the second shop, which has one order.
        assertEquals("1", text(R.id.widget_value_2))
        state.setWidgetSource(WidgetSourceType.SHOP, "Keramika")
        state.updateWidgetPeriod(WidgetPeriod.LAST_7_DAYS)
        assertEquals("Keramika  •  Posledních 7 dní", text(R.id.widget_subtitle))
        state.setWidgetMetric("turnover", true)
        state.setWidgetMetric("average", true)
        state.setWidgetMetric("new", false)
        // Worked numbers: 1 733,50 Kč over two orders gives an average of 866,75 Kč.
        assertEquals(listOf("Objednávky" to "2", "Obrat (CZK)" to "1 733,50 Kč", "Průměr objednávky (CZK)" to "866,75 Kč"), rows())
        for (metric in listOf("orders", "turnover", "average")) state.setWidgetMetric(metric, false)
        // With every metric switched off, the order count row still shows.
        assertEquals(listOf("Objednávky" to "2"), rows())
        // the platform's own update and a package replacement render from the cache
        OrderCache.save(appContext, emptyList())
        appContext.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(appContext, OrderWidgetProvider::class.java))
        // With the cache emptied, the value drops to 0, proving that the update broadcast reads
        // the cache again.
        awaitUntil { text(R.id.widget_value_1) == "0" }
        OrderCache.save(appContext, state.orders)
        appContext.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(appContext, OrderWidgetProvider::class.java))
        awaitUntil { text(R.id.widget_value_1) == "2" }
        shadowOf(manager).getViewFor(widget).findViewById<View>(R.id.widget_root).performClick()
        // Clicking the widget root starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(appContext as Application).nextStartedActivity.component!!.className)
    }

    @Test fun periodWindowsIncludeTheirFirstDayAndTodayOnly() {
        val today = LocalDate.now()
        val firstDays = mapOf(WidgetPeriod.TODAY to today, WidgetPeriod.LAST_7_DAYS to today.minusDays(6), WidgetPeriod.MONTH_TO_DATE to today.withDayOfMonth(1))
        firstDays.forEach { (period, first) ->
            appContext.getSharedPreferences("fenlezo_mobile", 0).edit().putString("widget_period", period.name).commit()
            // The period is written to preferences before each updateAll call. Of the four orders,
            // only order 1 lies inside every window: order 2 is a day before the first day, order
            // 3 is tomorrow, and order 4 has no readable date.
            OrderWidgetProvider.updateAll(appContext, listOf(order(1, first, "1 Kč"), order(2, first.minusDays(1), "1 Kč"), order(3, today.plusDays(1), "1 Kč"), order(4, null, "1 Kč")), 0)
            assertEquals(period.name, "1", text(R.id.widget_value_2))
        }
    }

    @Test fun turnoverIsInTheMostCommonCurrencyAndTheAverageCountsEveryOrder() {
        val today = LocalDate.now()
        // Switches the turnover and average rows on directly in preferences.
        appContext.getSharedPreferences("fenlezo_mobile", 0).edit().putBoolean("widget_show_turnover", true).putBoolean("widget_show_average", true).commit()
        // Two CZK orders outnumber one EUR order, so turnover is 100 + 200 = 300 Kč. The average
        // divides by all four orders, including the EUR one and the unreadable one, so 300 / 4 =
        // 75.
        OrderWidgetProvider.updateAll(appContext, listOf(order(1, today, "100,00 Kč"), order(2, today, "200,00 Kč"), order(3, today, "10,00 €"), order(4, today, "zdarma")), 0)
        assertEquals(listOf("Obrat (CZK)" to "300,00 Kč", "Průměr objednávky (CZK)" to "75,00 Kč"), rows().drop(2))
        // a tie goes to the currency met first
        OrderWidgetProvider.updateAll(appContext, listOf(order(1, today, "10,00 €"), order(2, today, "100,00 Kč")), 0)
        assertEquals("Obrat (EUR)" to "10,00 €", rows()[2])
    }

    @Test fun moneyIsReadFromTheApisTotalsAndFormattedWithItsCurrency() {
        val totals = mapOf(
            "1 234,50 Kč" to MoneyValue(1234.5, "CZK"), "12,30 €" to MoneyValue(12.3, "EUR"), "99.00 PLN" to MoneyValue(99.0, "PLN"),
            "€1,234.56" to MoneyValue(1234.56, "EUR"), "1\u00A0500 Ft" to MoneyValue(1500.0, "HUF"), "19,9 zł" to MoneyValue(19.9, "PLN"),
        )
        totals.forEach { (total, money) -> assertEquals(total, money, parseMoney(total)) }
        assertEquals(null, parseMoney("zdarma"))
        // A bare number with no currency is not read as money.
        assertEquals(null, parseMoney("150"))
        assertEquals("1 234,50 Kč", formatFullMoney(1234.5, "CZK"))
        assertEquals("99,00 zł", formatFullMoney(99.0, "PLN"))
        assertEquals("12,30 CHF", formatFullMoney(12.3, "CHF"))
        // An empty currency code prints only the number.
        assertEquals("0,00", formatFullMoney(0.0, ""))
    }
}
