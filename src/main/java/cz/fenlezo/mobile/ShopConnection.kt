/*
 * Immutable record of one shop connection; ShopStorage reads and writes every field, and optional
 * fields default to preset or empty values.
 */
package cz.fenlezo.mobile

data class ShopConnection(
    val id: String,
    val name: String,
    val apiUrl: String,
    val token: String,
    val color: String = "#1565C0",
    val group: String = "",
    val enabled: Boolean = true,
    val currency: String = "",
    val ignoredStatusIds: Set<Long> = emptySet(),
    val quickStatusIds: List<Long> = emptyList(),
    val filteredStatusIds: Set<Long> = emptySet()
)
