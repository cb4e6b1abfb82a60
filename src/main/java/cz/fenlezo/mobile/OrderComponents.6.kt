package cz.fenlezo.mobile

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.text.Normalizer

// Icons for payment and carrier names, state-name matching and status button content colours.
fun paymentIcon(payment: String): String {
    val p = payment.lowercase()
    return when {
        // Checked before the plain "cash" test below, so cash-on-delivery gets its own icon
        // instead of the cash one.
        p.contains("dobír") || p.contains("cash on") -> "💵"
        p.contains("kart") || p.contains("card") || p.contains("gopay") || p.contains("paypal") -> "💳"
        p.contains("převod") || p.contains("transfer") || p.contains("bank") -> "🏦"
        p.contains("hotov") || p.contains("cash") -> "💰"
        else -> "💳"
    }
}

fun carrierIcon(carrier: String): String {
    val c = carrier.lowercase()
    return when {
        c.contains("zásilkov") || c.contains("packeta") -> "📦"
        c.contains("ppl") || c.contains("dpd") || c.contains("gls") || c.contains("ups") || c.contains("fedex") -> "🚚"
        c.contains("pošta") || c.contains("posta") || c.contains("balíkov") -> "📮"
        else -> "📦"
    }
}

fun normalizeStateName(value: String): String {
    // NFD splits accented letters into base letter plus mark, so "Čeká na platbu!" becomes "ceka
    // na platbu".
    val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()

    return withoutAccents
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
        .replace(Regex("\\s+"), " ")
}

// Exact match first, then substring match, then the state sharing the most significant words.
fun findQuickState(name: String, states: List<OrderState>): OrderState? {
    val wanted = normalizeStateName(name)
    if (wanted.isBlank()) return null

    states.firstOrNull { normalizeStateName(it.name) == wanted }?.let { return it }
    states.firstOrNull {
        val state = normalizeStateName(it.name)
        state.contains(wanted) || wanted.contains(state)
    }?.let { return it }

    val importantWords = wanted
        .split(" ")
        .filter { it.length >= 4 && it !in setOf("vase", "byla", "bylo", "stav") }

    return states
        .map { state ->
            val stateWords = normalizeStateName(state.name).split(" ")
            state to importantWords.count { it in stateWords }
        }
        .filter { it.second > 0 }
        .maxByOrNull { it.second }
        ?.takeIf { it.second >= minOf(2, importantWords.size.coerceAtLeast(1)) }
        ?.first
}

fun statusButtonContentColor(backgroundColor: Color): Color {
    // Backgrounds with luminance above 0.48 get black content and darker ones get white.
    return if (AndroidColor.luminance(backgroundColor.toArgb()) > 0.48) Color.Black else Color.White
}
