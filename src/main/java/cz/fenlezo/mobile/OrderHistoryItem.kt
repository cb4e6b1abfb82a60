/*
 * Immutable record of one order history entry, with every field kept as a string.
 */
package cz.fenlezo.mobile

data class OrderHistoryItem(val status: String, val color: String, val date: String, val employee: String)
