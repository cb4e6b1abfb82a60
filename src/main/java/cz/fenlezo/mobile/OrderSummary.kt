/*
 * Immutable order list entry with shop, customer, total and status fields, where status appears as
 * text, id and color. searchableText defaults to empty when omitted and still takes part in
 * data-class equality.
 */
package cz.fenlezo.mobile

data class OrderSummary(
    val shopId: String,
    val shopName: String,
    val id: Long,
    val reference: String,
    val customer: String,
    val total: String,
    val status: String,
    val statusId: Long,
    val statusColor: String,
    val date: String,
    val searchableText: String = ""
)
