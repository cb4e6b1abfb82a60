/*
 * Picks a default currency from the domain ending of a shop's API host, falling back to CZK.
 */
package cz.fenlezo.mobile

import java.net.URI

/** Odvozuje výchozí měnu z koncovky URL e-shopu. */
fun inferShopCurrency(apiUrl: String): String {
    val host = runCatching { URI(apiUrl).host.orEmpty() }.getOrDefault(apiUrl).lowercase()
    return when {
        host.endsWith(".pl") -> "PLN"
        host.endsWith(".cz") -> "CZK"
        host.endsWith(".sk") || host.endsWith(".de") || host.endsWith(".at") || host.endsWith(".eu") -> "EUR"
        else -> "CZK"
    }
}
