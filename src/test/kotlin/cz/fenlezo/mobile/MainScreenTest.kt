package cz.fenlezo.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule(order = 0) val host = TestHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun t(key: String) = I18n.t(rule.activity.let { AppState(it.applicationContext).language }, key)

    @Test fun startsOnOrdersAndOpensTheShopDialog() {
        rule.onNodeWithText(t("no_shop")).assertIsDisplayed()
        rule.onNodeWithText(t("add_shop")).performClick()
        // the shops screen: its empty card and the add action that opens the dialog
        rule.onNodeWithText(t("no_shop")).assertIsDisplayed()
        rule.onNodeWithText(t("add")).performClick()
        rule.onNodeWithText(t("add_shop_title")).assertIsDisplayed()
        for (field in listOf("shop_name", "api_address", "api_token")) rule.onNodeWithText(t(field)).assertIsDisplayed()
        rule.onNodeWithText(t("cancel")).performClick()
        rule.onNodeWithText(t("orders")).performClick()
        rule.onNodeWithText(t("add_shop")).assertIsDisplayed()
    }
}
