package cz.fenlezo.mobile

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShopApiServer

/** The orders jobs through FenleZoApp, with two shops connected to stub shop servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class OrderJobsTest {
    @get:Rule(order = 0) val host = TestHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private lateinit var state: AppState
    private lateinit var a: ShopApiServer
    private lateinit var b: ShopApiServer
    private val application get() = appContext as Application

    @Before fun servers() {
        a = host.server("shop-a.json")
        b = host.server("shop-b.json")
    }

    private fun t(key: String) = I18n.t(state.language, key)

    private fun start(tokenB: String = "token-shop-b.json") {
        ShopStorage.save(appContext, listOf(host.shop(a, "Keramika", group = "A"), host.shop(b, "Deky", token = tokenB, group = "B")))
        state = AppState(appContext)
        rule.setContent { MaterialTheme { FenleZoApp(state) } }
        awaitUntil { !state.loading }
        rule.waitForIdle()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo()
    private fun references() = state.filteredOrders().map { it.reference }

    private fun openOrder(reference: String) {
        rule.onNodeWithText("#$reference").performClick()
        awaitUntil { state.selectedOrder?.reference == reference }
        rule.waitForIdle()
    }

    private fun nextIntent(): Intent {
        var intent: Intent? = null
        awaitUntil { shadowOf(application).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    @Test fun listShowsAllShopsNewestFirstAFailingShopsErrorAndReloadsOnPull() {
        start(tokenB = "expired")
        assertEquals(listOf(104L, 103L), state.orders.filter { it.date.startsWith(java.time.LocalDate.now().toString()) }.map { it.id })
        assertTrue(shown("Deky: Neplatný API token"))
        for (text in listOf("#KRTQXBA", "Čeká na platbu", "Jana Nováková", "1 234,50 Kč")) rule.onAllNodesWithText(text)[0].assertIsDisplayed()
        a.order(104)!!.put("state_id", 3)
        rule.onNodeWithText("#KRTQXBA").performTouchInput { swipeDown() }
        awaitUntil { state.orders.first { it.id == 104L }.status == "Odesláno" }
    }

    @Test fun newOrdersAreMarkedFromTheSecondSyncAndOpeningOneMarksItRead() {
        start()
        assertTrue(state.unreadOrderKeys.isEmpty())
        a.placeOrder(104, 105, "NEWORDR")
        rule.onNodeWithText(t("refresh")).performClick()
        awaitUntil { state.orders.any { it.id == 105L } }
        assertEquals(listOf("Keramika-105"), state.unreadOrderKeys.toList())
        rule.waitForIdle()
        assertTrue(shown(t("new_order")))
        openOrder("NEWORDR")
        assertTrue(state.unreadOrderKeys.isEmpty())
    }

    @Test fun dateChipsLimitThePeriodButASearchIgnoresIt() {
        start()
        rule.onNodeWithText(t("all")).performClick()
        assertEquals(listOf("SKBWQPO", "KRTQXBA", "MWPLZTE", "QHDNRJS"), references())
        rule.onNodeWithText("${t("today")} 3").performClick()
        rule.waitForIdle()
        assertFalse(shown("#QHDNRJS"))
        rule.onNode(hasSetTextAction()).performTextInput("Dvořáková")
        rule.waitForIdle()
        assertTrue(shown("#QHDNRJS"))
    }

    @Test fun shopGroupAndStatusFiltersLimitTheList() {
        ShopStorage.save(appContext, listOf(host.shop(a, "Keramika", group = "A").copy(filteredStatusIds = setOf(2)), host.shop(b, "Deky", token = "token-shop-b.json", group = "B")))
        state = AppState(appContext)
        rule.setContent { MaterialTheme { FenleZoApp(state) } }
        awaitUntil { !state.loading }
        rule.onNodeWithText(t("group_b")).performClick()
        assertEquals(listOf("SKBWQPO"), references())
        rule.onNodeWithText("Keramika").performClick()
        assertEquals(listOf("KRTQXBA", "MWPLZTE"), references())
        rule.onNodeWithText(t("status_filter")).performClick()
        assertEquals(listOf("MWPLZTE"), references())
        rule.onNodeWithText(t("all_shops")).performClick()
        assertEquals(listOf("SKBWQPO", "MWPLZTE"), references())
    }

    @Test fun searchFindsDetailTextAfterADetailWasOpenedAndTheCrossClearsIt() {
        start()
        state.useSearch("Dlouhá")
        assertEquals(emptyList<String>(), references())
        rule.waitForIdle()
        assertTrue(shown(t("no_orders")))
        state.searchQuery = ""
        openOrder("KRTQXBA")
        state.selectedOrder = null
        for (query in listOf("601 222", "HRN-01", "jana.novakova", "Dlouhá", "Deky", "104", "MWPLZTE", "Svoboda")) {
            state.searchQuery = query
            assertTrue(query, references().isNotEmpty())
        }
        rule.waitForIdle()
        rule.onNodeWithText("✕").performClick()
        assertEquals("", state.searchQuery)
    }

    @Test fun detailShowsTheOrderAndOpensPhoneAddressTrackingAndProduct() {
        start()
        openOrder("KRTQXBA")
        for (text in listOf("🏦 ${t("payment")}: Bankovní převod", "📦 ${t("carrier")}: Zásilkovna", "${t("weight")}: 1.20 kg", "✉ jana.novakova@example.cz", "HRN-01", "2 ×"))
            node(text).assertIsDisplayed()
        assertTrue(shown(t("no_photo")))
        assertFalse(shown("🏷 ${t("carrier_label")}"))
        node("${t("tracking_number")}: Z1234567").performClick()
        assertEquals("https://tracking.example/Z1234567", nextIntent().dataString)
        node("Dlouhá 12, 110 00 Praha, Česko").performClick()
        assertTrue(nextIntent().dataString!!.startsWith("geo:0,0?q=Dlouh"))
        node("Keramický hrnek").performClick()
        assertEquals("https://shop-a.example/hrnek", nextIntent().dataString)
        node("☎ +420 601 222 333").performClick()
        rule.onNodeWithText(t("copy_phone")).performClick()
        assertEquals("+420 601 222 333", (appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        node("☎ +420 601 222 333").performClick()
        rule.onNodeWithText(t("call")).performClick()
        val dial = nextIntent()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:%2B420%20601%20222%20333", dial.dataString)
    }

    @Test fun swipingTheDetailOpensTheNextAndPreviousOrder() {
        start()
        openOrder("KRTQXBA")
        rule.onNodeWithText("✉ jana.novakova@example.cz").performTouchInput { swipeLeft() }
        awaitUntil { state.selectedOrder?.reference == "MWPLZTE" }
        rule.waitForIdle()
        rule.onNodeWithText("✉ petr.svoboda@example.cz").performTouchInput { swipeRight() }
        awaitUntil { state.selectedOrder?.reference == "KRTQXBA" }
    }

    @Test fun theStatePickerChangesTheOrdersStateOnTheServer() {
        start()
        state.saveQuickState(1, "")
        state.saveQuickState(2, "")
        openOrder("KRTQXBA")
        node(t("change_status")).performClick()
        rule.onNode(isSelected() and hasParent(hasText("Čeká na platbu"))).assertExists()
        rule.onNodeWithText("Odesláno").performClick()
        rule.onNodeWithText(t("send_email")).performClick()
        rule.onNodeWithText(t("save_status")).performClick()
        awaitUntil { state.selectedOrder?.statusId == 3L && !state.loading }
        assertEquals("Odesláno", state.orders.first { it.id == 104L }.status)
        val history = a.order(104)!!.getJSONArray("history")
        assertEquals(2, history.length())
        assertEquals(3L, history.getJSONObject(1).getLong("state_id"))
        assertFalse(history.getJSONObject(1).getBoolean("send_email"))
    }

    @Test fun quickStateButtonsFollowTheShopsChoiceOrTheGlobalNames() {
        start()
        openOrder("KRTQXBA")
        // without a choice of the shop's: the global names, matched to the shop's states
        assertTrue(shown("Platba přijata") && shown("Odesláno"))
        state.selectedOrder = null
        state.saveShopQuickStatuses("Keramika", listOf(1, 4))
        openOrder("KRTQXBA")
        node("✓ Čeká na platbu").assertIsNotEnabled()
        node("Doručeno").assertIsEnabled().performClick()
        awaitUntil { state.selectedOrder?.statusId == 4L }
        rule.waitForIdle()
        node("✓ Doručeno").assertIsNotEnabled()
        assertEquals(4L, a.order(104)!!.getLong("state_id"))
    }

    @Test fun documentsDownloadAndOpenAsPdfOrShowTheError() {
        start()
        openOrder("KRTQXBA")
        node("🧾 ${t("invoice")}").performClick()
        val view = nextIntent()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("content", view.data!!.scheme)
        assertTrue(File(appContext.cacheDir, "invoice-KRTQXBA.pdf").readText().startsWith("%PDF"))
        a.breakNextAnswer += "document"
        node("📄 ${t("delivery_slip")}").performClick()
        awaitUntil { state.error == "Server nevrátil platný PDF dokument." }
        rule.waitForIdle()
        assertTrue(shown("Server nevrátil platný PDF dokument."))
    }

    @Test fun offlineModeUsesTheCacheAndGoingOnlineRefreshes() {
        start()
        state.updateOfflineMode(true)
        a.placeOrder(104, 105, "NEWORDR")
        state.refreshOrders()
        assertEquals(4, state.orders.size)
        state.openOrder(state.orders.first())
        assertNull(state.selectedOrder)
        assertFalse(state.detailLoading)
        state.updateOfflineMode(false)
        awaitUntil { state.orders.size == 5 }
    }
}
