package cz.fenlezo.mobile

import java.util.Locale

// Currency marks the API's totals carry, as ISO codes
private val CURRENCY_MARKS = listOf(
    "Kč" to "CZK", "€" to "EUR", "zł" to "PLN", "Ft" to "HUF", "£" to "GBP", "$" to "USD"
)

/**
 * Reads a total such as "1 234,50 Kč", "12,30 €" or "99.00 PLN". The last "," or "." followed
 * by one or two digits is the decimal separator; other separators group thousands.
 */
fun parseMoney(total: String): MoneyValue? {
    val text = total.replace('\u00A0', ' ').replace('\u202F', ' ').trim()
    val currency = CURRENCY_MARKS.firstOrNull { text.contains(it.first, ignoreCase = true) }?.second
        ?: Regex("\\b[A-Z]{3}\\b").find(text)?.value
        ?: return null
    val number = Regex("-?\\d[\\d .,']*").find(text)?.value?.trim() ?: return null
    val separator = number.indexOfLast { it == ',' || it == '.' }
    val decimals = if (separator >= 0) number.length - separator - 1 else 0
    val plain = if (decimals in 1..2) {
        number.substring(0, separator).filter { it.isDigit() || it == '-' } + "." + number.substring(separator + 1)
    } else {
        number.filter { it.isDigit() || it == '-' }
    }
    return plain.toDoubleOrNull()?.let { MoneyValue(it, currency) }
}

/** Formats an amount with two decimals, grouped thousands and the currency's mark, e.g. "1 234,50 Kč". */
fun formatFullMoney(amount: Double, currency: String): String {
    val number = String.format(Locale.US, "%,.2f", amount).replace(',', ' ').replace('.', ',')
    val mark = CURRENCY_MARKS.firstOrNull { it.second == currency }?.first ?: currency
    return if (mark.isBlank()) number else "$number $mark"
}
