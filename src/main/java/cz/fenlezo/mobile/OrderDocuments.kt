/*
 * Flags for which documents an order has, false unless set.
 */
package cz.fenlezo.mobile

data class OrderDocuments(
    val invoice: Boolean = false,
    val deliverySlip: Boolean = false,
    val carrierLabel: Boolean = false
)
