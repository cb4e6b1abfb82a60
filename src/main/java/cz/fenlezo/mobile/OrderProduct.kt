/*
 * Immutable record of an ordered product, where quantity is the only non-string field.
 */
package cz.fenlezo.mobile

data class OrderProduct(val name: String, val variant: String, val sku: String, val quantity: Int, val imageUrl: String, val productUrl: String)
