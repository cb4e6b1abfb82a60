/*
 * Checks that inferShopCurrency picks the currency from the API address's top-level domain: cz
 * gives CZK, sk, de, at and eu give EUR, pl gives PLN, and any other domain falls back to CZK.
 */
package cz.fenlezo.mobile

import org.junit.Assert.assertEquals
import org.junit.Test

class ShopCurrencyTest {
    @Test fun currencyFollowsTheShopsDomain() {
        val cases = mapOf(
            "https://obchod.cz/api" to "CZK", "https://obchod.sk/api" to "EUR", "https://shop.de/api" to "EUR",
            "https://shop.at/api" to "EUR", "https://shop.eu/api" to "EUR", "https://sklep.pl/api" to "PLN", "https://shop.com/api" to "CZK",
        )
        cases.forEach { (url, currency) -> assertEquals(url, currency, inferShopCurrency(url)) }
    }
}
