/*
 * Checks the rules behind the order list through a real AppState and the stub shop server. It
 * covers which orders filteredOrders keeps for each date period, shop, group, status and search
 * query, and how OrderCache stores and drops orders. It also covers how ApiClient.changeState
 * still returns the new status when the server's answer cannot be read, and what downloadDocument
 * gives for a PDF, a refused document and a broken answer. The TestHost rule must run first, so
 * the key store, WorkManager and certificate trust are ready before any AppState or ApiClient
 * call.
 */
package cz.fenlezo.mobile

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the orders jobs: filteredOrders, OrderCache, ApiClient's state change and documents. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest {
    @get:Rule val host = TestHost()

    /**
     * Builds an order in which only the fields the filters read vary; the date stays a raw string
     * so tests can pass dates the parser cannot read.
     */
    private fun order(id: Long, date: String, shopId: String = "a", statusId: Long = 1, searchable: String = "") =
        OrderSummary(shopId, "Shop $shopId", id, "REF$id", "Customer $id", "10,00 Kč", "S", statusId, "#000000", date, searchable)

    @Test fun periodsStartOnTheirFirstDayAndAnUnreadableDateIsAlwaysIn() {
        val state = AppState(appContext)
        val today = LocalDate.now()
        val firstDays = mapOf(
            DateFilter.TODAY to today, DateFilter.WEEK to today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
            DateFilter.MONTH to today.withDayOfMonth(1), DateFilter.YEAR to today.withDayOfYear(1),
        )
        firstDays.forEach { (filter, first) ->
            state.orders.clear()
            // Each period gets three orders: one at midnight of its first day, one a second
            // earlier, and one with an unreadable date. The expected ids 1 and 3 show that the
            // first day counts and that an unreadable date is never filtered out.
            state.orders.addAll(listOf(order(1, "$first 00:00:00"), order(2, "${first.minusDays(1)} 23:59:59"), order(3, "unknown")))
            state.dateFilter = filter
            assertEquals(filter.name, listOf(1L, 3L), state.filteredOrders().map { it.id })
        }
        state.dateFilter = DateFilter.ALL
        assertEquals(listOf(1L, 2L, 3L), state.filteredOrders().map { it.id })
    }

    @Test fun groupShopStatusAndSearchFilters() {
        val state = AppState(appContext)
        // Shop a keeps only status 2 in its status filter and shop b has no filter. So with
        // statusFilterEnabled, order 1 (shop a, status 1) drops out, while the orders of b and of
        // the unlisted shop stay.
        state.shops.addAll(listOf(ShopConnection("a", "A", "https://a", "t", group = "A", filteredStatusIds = setOf(2)), ShopConnection("b", "B", "https://b", "t", group = "B")))
        // Order 4 points at a shop id that is not in the list, so only the all-shops selection
        // shows it.
        state.orders.addAll(listOf(order(1, "", "a", 1), order(2, "", "a", 2), order(3, "", "b", 1, "jana@example.cz"), order(4, "", "gone", 1)))
        state.selectGroup("A")
        assertEquals(listOf(1L, 2L), state.filteredOrders().map { it.id })
        state.selectShop("b")
        assertEquals(listOf(3L), state.filteredOrders().map { it.id })
        state.selectAllShops()
        state.statusFilterEnabled = true
        assertEquals(listOf(2L, 3L, 4L), state.filteredOrders().map { it.id })
        state.statusFilterEnabled = false
        // The queries show that search trims and ignores case, and that it matches the searchable
        // text, the shop name, the reference and the customer name.
        for ((query, ids) in listOf(" JANA@ " to listOf(3L), "shop gone" to listOf(4L), "ref2" to listOf(2L), "customer 1" to listOf(1L)))  {
            state.searchQuery = query
            assertEquals(query, ids, state.filteredOrders().map { it.id })
        }
    }

    @Test fun orderCacheRoundTripsTheFirstThousandOrders() {
        val orders = (1L..1001L).map { order(it, "2026-01-01 10:00:00", searchable = "text $it") }
        OrderCache.save(appContext, orders)
        assertEquals(orders.take(1000), OrderCache.load(appContext))
        // A stored array with a non-object element makes load return an empty list, not the
        // entries it could read.
        appContext.getSharedPreferences("fenlezo_cache", 0).edit().putString("orders", "[{\"id\": 1}, 5]").commit()
        assertEquals(emptyList<OrderSummary>(), OrderCache.load(appContext))
    }

    @Test fun changeStateVerifiesByReloadWhenTheAnswerBreaks() {
        val server = host.server("shop-a.json")
        val shop = host.shop(server, "Keramika")
        // Makes the stub garble its next state-change answer, so the returned status 3 cannot come
        // from that answer.
        server.breakNextAnswer += "state"
        assertEquals(3L, ApiClient.changeState(shop, 104, 3, false).statusId)
        // Asking for status id 99 ends in an IllegalStateException that carries this message.
        assertEquals("Neznámý stav objednávky", assertThrows(IllegalStateException::class.java) { ApiClient.changeState(shop, 104, 99, false) }.message)
    }

    @Test fun documentsComeAsPdfOrTheServersError() {
        val server = host.server("shop-a.json")
        val shop = host.shop(server, "Keramika")
        assertEquals("%PDF", String(ApiClient.downloadDocument(shop, 103, "carrier_label").copyOf(4)))
        // a failed download shows the server's answer as it came
        assertTrue(assertThrows(IllegalStateException::class.java) { ApiClient.downloadDocument(shop, 103, "delivery_slip") }.message!!.contains("Dokument není k dispozici"))
        server.breakNextAnswer += "document"
        // With the document answer broken, the download fails with IllegalArgumentException, a
        // different type from the server-error case above.
        assertEquals("Server nevrátil platný PDF dokument.", assertThrows(IllegalArgumentException::class.java) { ApiClient.downloadDocument(shop, 103, "invoice") }.message)
    }
}
