/*
 * Immutable order state that pairs a numeric id with a display name and color.
 */
package cz.fenlezo.mobile

data class OrderState(val id: Long, val name: String, val color: String)
