/*
 * Drives the shop screens through Compose against stub shop servers and checks what lands in
 * storage: adding, testing, editing, switching, removing and reordering shops, QR import, and
 * ShopStorage's encrypted format. Each test stores its shops first, then builds a fresh AppState
 * and sets the app root, because AppState reads stored shops when it is created. UI labels are
 * looked up through I18n in the state's language, while server messages are matched as the stub
 * sends them. Loads finish on other threads, so tests poll with awaitUntil instead of relying on
 * compose idling alone.
 */
package cz.fenlezo.mobile

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    @get:Rule(order = 0) val host = TestHost()
    @get:Rule(order = 1) val rule = createComposeRule()
    private lateinit var state: AppState
    /**
     * This preferences file holds both the plain and the encrypted shop list, which the storage
     * tests read and write directly.
     */
    private val prefs get() = appContext.getSharedPreferences("fenlezo_mobile", 0)

    /**
     * Translates in the current state's language, so start or an explicit AppState must have set
     * state before this is called.
     */
    private fun t(key: String) = I18n.t(state.language, key)

    /** The app's root on a fresh AppState, with these shops stored before it starts. */
    private fun start(vararg shops: ShopConnection) {
        if (shops.isNotEmpty()) ShopStorage.save(appContext, shops.toList())
        state = AppState(appContext)
        rule.setContent { MaterialTheme { FenleZoApp(state) } }
    }

    /**
     * Finds a text field by its translated label; requiring a set-text action keeps other nodes
     * with the same text from matching.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(t(label)))
    /**
     * Scrolls to the node first, so items lower in a scrolling dialog are in view before they are
     * clicked.
     */
    private fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo()
    private fun waitForText(text: String) = awaitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitFor(condition: () -> Boolean) = awaitUntil(condition = condition)

    private fun openShopMenu(shop: ShopConnection) {
        start(shop)
        rule.onNodeWithText(t("shops")).performClick()
        // With a single shop stored there is only one overflow button to press.
        rule.onNodeWithText("⋮").performClick()
    }

    private fun openNewShopDialog() {
        rule.onNodeWithText(t("shops")).performClick()
        rule.onNodeWithText(t("add")).performClick()
    }

    @Test fun addingAShopTestsItStoresItEncryptedAndLoadsItsOrders() {
        val server = host.server("shop-a.json")
        start()
        openNewShopDialog()
        field("shop_name").performTextInput("Keramika")
        field("api_address").performTextInput(server.apiUrl)
        field("api_token").performTextInput("token-shop-a.json")
        // Picks group B, which the saved shop must then carry.
        node(t("group_b")).performClick()
        node(t("test_connection")).performClick()
        waitForText("Připojení funguje")
        rule.onNodeWithText(t("save")).performClick()
        // Saving starts an order load from the stub, which yields three orders for this shop.
        waitFor { state.orders.size == 3 }
        // The stored value is encrypted, so the token text must not appear in it.
        assertFalse(prefs.getString("shops_encrypted", null)!!.contains("token-shop-a"))
        val shop = ShopStorage.load(appContext).single()
        // No currency was typed in; CZK comes from inferShopCurrency on the stub's address.
        assertEquals(listOf("Keramika", server.apiUrl, "token-shop-a.json", "B", "CZK"), listOf(shop.name, shop.apiUrl, shop.token, shop.group, shop.currency))
        rule.onNodeWithText("Keramika").assertIsDisplayed()
    }

    @Test fun saveWaitsForNameHttpsAddressAndTokenAndAWrongTokenShowsTheServersError() {
        val server = host.server("shop-a.json")
        start()
        openNewShopDialog()
        rule.onNodeWithText(t("save")).assertIsNotEnabled()
        field("shop_name").performTextInput("Keramika")
        // With an http address, Save stays disabled even though every field is filled. Once the
        // address is https, Save enables despite the wrong token, which only the connection test
        // reveals.
        field("api_address").performTextInput(server.apiUrl.replace("https://", "http://"))
        field("api_token").performTextInput("wrong")
        rule.onNodeWithText(t("save")).assertIsNotEnabled()
        field("api_address").performTextClearance()
        field("api_address").performTextInput(server.apiUrl)
        rule.onNodeWithText(t("save")).assertIsEnabled()
        node(t("test_connection")).performClick()
        // The connection test shows the stub's token error text as it came.
        waitForText("Neplatný API token")
    }

    @Test fun editingLoadsTheShopsStatesAndSavesTheTickedOnes() {
        val server = host.server("shop-a.json")
        openShopMenu(host.shop(server, "Keramika"))
        rule.onNodeWithText(t("edit")).performClick()
        rule.onNodeWithText(t("edit_shop_title")).assertIsDisplayed()
        // Loading the ignored-state list fetches the shop's states. Ticking the state named
        // Zrušeno stores id 5, and ticking Odesláno in the filter list stores id 3.
        node(t("load_ignored_states")).performClick()
        waitForText("Zrušeno")
        node("Zrušeno").performClick()
        node(t("load_filter_states")).performClick()
        node("Odesláno").performClick()
        rule.onNodeWithText(t("save")).performClick()
        // Saving is asynchronous, so the test waits until the stored filter set fills.
        waitFor { ShopStorage.load(appContext).single().filteredStatusIds.isNotEmpty() }
        val shop = ShopStorage.load(appContext).single()
        assertEquals(setOf(5L), shop.ignoredStatusIds)
        assertEquals(setOf(3L), shop.filteredStatusIds)
    }

    @Test fun stateListsShowTheServersErrorWhenTheyCannotLoad() {
        val server = host.server("shop-a.json")
        // A token the stub rejects makes the state lists show the server's message instead of
        // states.
        openShopMenu(host.shop(server, "Keramika", token = "expired"))
        rule.onNodeWithText(t("edit")).performClick()
        node(t("load_ignored_states")).performClick()
        waitForText("Neplatný API token")
    }

    @Test fun theSwitchDisablesAShopWithItsOrdersAndWidgetFiguresAndEnablesItAgain() {
        val a = host.server("shop-a.json")
        val b = host.server("shop-b.json")
        // The widget is placed before start, so switching a shop off must also redraw its figures.
        val widget = shadowOf(AppWidgetManager.getInstance(appContext)).createWidget(OrderWidgetProvider::class.java, R.layout.widget_orders)
        start(host.shop(a, "Keramika"), host.shop(b, "Deky", token = "token-shop-b.json"))
        // Both shops together give four orders, of which the second shop has one.
        waitFor { state.orders.size == 4 }
        rule.onNodeWithText(t("shops")).performClick()
        // The first toggle on the shops screen is the first shop's enable switch.
        rule.onAllNodes(isToggleable())[0].performClick()
        waitFor { state.orders.size == 1 }
        assertFalse(ShopStorage.load(appContext)[0].enabled)
        // Switching a shop off also removes its orders from the cache, not just from the screen.
        assertEquals(listOf("Deky"), OrderCache.load(appContext).map { it.shopName })
        val views = shadowOf(AppWidgetManager.getInstance(appContext)).getViewFor(widget)
        // The second value row holds the order count, now only the remaining shop's single order.
        assertEquals("1", views.findViewById<TextView>(R.id.widget_value_2).text.toString())
        rule.onAllNodes(isToggleable())[0].performClick()
        waitFor { state.orders.size == 4 }
        assertTrue(ShopStorage.load(appContext)[0].enabled)
    }

    @Test fun theMenuRemovesAShop() {
        val server = host.server("shop-a.json")
        openShopMenu(host.shop(server, "Keramika"))
        rule.onNodeWithText(t("remove")).performClick()
        rule.waitForIdle()
        assertTrue(ShopStorage.load(appContext).isEmpty())
        // Once the list is empty, the no-shop message is shown.
        rule.onNodeWithText(t("no_shop")).assertIsDisplayed()
    }

    @Test fun draggingAShopReordersAndSavesTheList() {
        val a = host.server("shop-a.json")
        val b = host.server("shop-b.json")
        start(host.shop(a, "Keramika"), host.shop(b, "Deky", token = "token-shop-b.json"))
        rule.onNodeWithText(t("shops")).performClick()
        // A one-second press followed by ten 25-pixel moves drags the first shop 250 pixels down,
        // past the second.
        rule.onNodeWithText("Keramika").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            repeat(10) { moveBy(Offset(0f, 25f)) }
            up()
        }
        rule.waitForIdle()
        assertEquals(listOf("Deky", "Keramika"), ShopStorage.load(appContext).map { it.name })
        // A new AppState reads the new order, so the reorder was persisted, not only shown.
        assertEquals(listOf("Deky", "Keramika"), AppState(appContext).shops.map { it.name })
    }

    @Test fun storedShopsSurviveARestartAndALegacyPlainListIsEncrypted() {
        // Writes the older plain format under the key shops: a JSON array of objects that have
        // only id, name, address and token.
        val legacy = JSONObject().put("id", "old").put("name", "Stará").put("apiUrl", "https://localhost:9/api").put("token", "t")
        prefs.edit().putString("shops", JSONArray().put(legacy).toString()).commit()
        state = AppState(appContext)
        assertEquals(listOf("Stará"), state.shops.map { it.name })
        // Loading migrates the plain list: the plain key is removed and an encrypted copy written,
        // and a second AppState then loads the same shops.
        assertNull(prefs.getString("shops", null))
        assertNotNull(prefs.getString("shops_encrypted", null))
        assertEquals(state.shops.toList(), AppState(appContext).shops.toList())
    }

    @Test fun importQrTestsAndSavesAValidPayloadAndRefusesAnIncompleteOne() {
        val server = host.server("shop-a.json")
        state = AppState(appContext)
        var answer: Pair<Boolean, String>? = null
        // A complete payload is tested against the stub before it is saved; the callback receives
        // success and the stub's message.
        state.importQr(JSONObject().put("name", "Keramika").put("apiUrl", server.apiUrl).put("token", "token-shop-a.json").toString()) { ok, message -> answer = ok to message }
        awaitUntil { answer != null }
        assertEquals(true to "Připojení funguje", answer)
        assertEquals(listOf("Keramika"), ShopStorage.load(appContext).map { it.name })
        answer = null
        // Without a token the import is refused at once: the callback has run before importQr
        // returns, with no waiting, and no shop is added.
        state.importQr(JSONObject().put("name", "Bez tokenu").put("apiUrl", server.apiUrl).toString()) { ok, message -> answer = ok to message }
        assertEquals(false, answer!!.first)
        assertEquals(1, state.shops.size)
    }

    @Test fun shopStorageRoundTripsAndDropsTheWholeListWhenAnEntryIsBroken() {
        // Fills every optional field, including a quick-status list containing 0 and a disabled
        // shop with its own currency, so the round trip compares them all.
        val shops = listOf(
            ShopConnection("a", "A", "https://a.example.cz/api", "ta", group = "A", ignoredStatusIds = setOf(5), quickStatusIds = listOf(2, 3, 0), filteredStatusIds = setOf(1, 2)),
            ShopConnection("b", "B", "https://b.example.pl/api", "tb", enabled = false, currency = "PLN"),
        )
        ShopStorage.save(appContext, shops)
        assertEquals(shops, ShopStorage.load(appContext))
        // The second entry has no token; one broken entry makes load return no shops at all, not
        // even the valid first one.
        val withoutToken = JSONArray().put(JSONObject().put("id", "a").put("name", "A").put("apiUrl", "https://a.example.cz/api").put("token", "t"))
            .put(JSONObject().put("id", "b").put("name", "B").put("apiUrl", "https://b.example.cz/api"))
        prefs.edit().putString("shops_encrypted", CryptoBox.encrypt(withoutToken.toString())).commit()
        assertEquals(emptyList<ShopConnection>(), ShopStorage.load(appContext))
        // A stored value that is not CryptoBox output also loads as an empty list.
        prefs.edit().putString("shops_encrypted", "bm90IGVuY3J5cHRlZA==").commit()
        assertEquals(emptyList<ShopConnection>(), ShopStorage.load(appContext))
    }
}
