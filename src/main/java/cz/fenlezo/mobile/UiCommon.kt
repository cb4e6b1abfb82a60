/*
 * Turns raw strings from orders and settings into display values: order timestamps parse leniently
 * down to a date, hex colors parse with a fixed fallback, and text color follows background
 * brightness. StatusBadge and ShopDot build on parseStatusColor, so a bad color string still
 * renders.
 */
package cz.fenlezo.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── Sdílená barevná paleta e-shopů ──
val SHOP_COLORS = listOf(
    "#1565C0" to "Modrá",
    "#2E7D32" to "Zelená",
    "#EF6C00" to "Oranžová",
    "#C62828" to "Červená",
    "#6A1B9A" to "Fialová",
    "#00838F" to "Tyrkysová",
    "#546E7A" to "Šedá",
    "#F9A825" to "Žlutá",
    "#000000" to "Černá"
)

/**
 * The full "yyyy-MM-dd HH:mm:ss" form is tried first; otherwise, for example with a T separator,
 * the first ten characters become a date at midnight, or null if invalid.
 */
fun parseOrderDateTime(value: String): java.time.LocalDateTime? {
    val clean = value.trim()
    return try {
        java.time.LocalDateTime.parse(
            clean,
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        )
    } catch (e: Exception) {
        try {
            java.time.LocalDate.parse(clean.take(10)).atStartOfDay()
        } catch (e2: Exception) {
            null
        }
    }
}

/**
 * Same two-step parse as parseOrderDateTime, but the time is dropped.
 */
fun parseOrderDate(value: String): java.time.LocalDate? {
    val clean = value.trim()
    return try {
        java.time.LocalDateTime.parse(
            clean,
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        ).toLocalDate()
    } catch (e: Exception) {
        try {
            java.time.LocalDate.parse(clean.take(10))
        } catch (e2: Exception) {
            null
        }
    }
}

/**
 * A missing # is added; empty or invalid text falls back to the constant below instead of
 * throwing.
 */
fun parseStatusColor(hex: String): Color = try {
    Color(android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex"))
} catch (_: Exception) {
    Color(0xFF607D8B)
}

/**
 * Weighted sum of 0..1 channels: pure yellow gives 0.886, above 0.62, so black text; pure blue
 * gives 0.114, so white.
 */
fun contrastingText(c: Color): Color {
    val luminance = 0.299 * c.red + 0.587 * c.green + 0.114 * c.blue
    return if (luminance > 0.62) Color.Black else Color.White
}

/**
 * Clip precedes background so the fill is rounded, and padding follows it so the text sits inside
 * the pill.
 */
@Composable
fun StatusBadge(name: String, colorHex: String) {
    val bg = parseStatusColor(colorHex)
    Text(
        text = name,
        color = contrastingText(bg),
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    )
}

/**
 * A square of size dp with 50 percent corners, so a filled circle.
 */
@Composable
fun ShopDot(colorHex: String, size: Int = 10) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(50))
            .background(parseStatusColor(colorHex))
    )
}

/** The label of a shop group ("A", "B", "C"); any other group is shown as it is. */
fun groupLabel(language: AppLanguage, group: String): String = when (group) {
    "A" -> I18n.t(language, "group_a")
    "B" -> I18n.t(language, "group_b")
    "C" -> I18n.t(language, "group_c")
    else -> group
}
