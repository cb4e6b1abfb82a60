/*
 * Checks plain helper functions without Android: findQuickState's matching passes over a fixed
 * state list, parseOrderDateTime and parseOrderDate on full, ISO and unreadable dates, and the
 * payment and carrier icon lookups.
 */
package cz.fenlezo.mobile

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Plain rules: quick state matching, order dates, payment and carrier icons. */
class OrderTextRulesTest {
    private val states = listOf(OrderState(1, "Čeká na platbu", "#F9A825"), OrderState(2, "Platba přijata", "#2E7D32"), OrderState(3, "Kartou zaplaceno", "#1565C0"), OrderState(4, "Odesláno", "#00838F"))

    @Test fun quickStatesMatchExactlyThenBySubstringThenBySharedWords() {
        // Case, diacritics and punctuation are ignored, so this input still finds the state with
        // id 4.
        assertEquals(4L, findQuickState("ODESLANO!", states)?.id)
        assertEquals(2L, findQuickState("Vaše platba byla přijata", states)?.id)
        // No state name is a substring of this text, so only the words it shares with the state
        // name pick id 3.
        assertEquals(3L, findQuickState("Zaplaceno kartou online", states)?.id)
        assertNull(findQuickState("Reklamace", states))
        assertNull(findQuickState("  ", states))
    }

    @Test fun orderDatesReadTheFullFormOrTheDayAlone() {
        assertEquals(LocalDateTime.of(2026, 3, 5, 14, 30, 0), parseOrderDateTime(" 2026-03-05 14:30:00 "))
        // An ISO value with a T keeps only its day, so the time comes back as midnight.
        assertEquals(LocalDateTime.of(2026, 3, 5, 0, 0), parseOrderDateTime("2026-03-05T14:30:00+01:00"))
        assertEquals(LocalDate.of(2026, 3, 5), parseOrderDate("2026-03-05T14:30"))
        assertNull(parseOrderDateTime("05.03.2026"))
        assertNull(parseOrderDate(""))
    }

    @Test fun paymentAndCarrierIcons() {
        val payments = mapOf("Dobírka" to "💵", "Cash on delivery" to "💵", "Platba kartou" to "💳", "Bankovní převod" to "🏦", "Hotově" to "💰", "Kupón" to "💳")
        payments.forEach { (name, icon) -> assertEquals(name, icon, paymentIcon(name)) }
        val carriers = mapOf("Zásilkovna" to "📦", "PPL" to "🚚", "Česká pošta" to "📮", "Osobní odběr" to "📦")
        carriers.forEach { (name, icon) -> assertEquals(name, icon, carrierIcon(name)) }
    }
}
