/*
 * Holds one order's full details, including its products, status history and which documents it
 * has. When documents is not passed, all of its flags are false.
 */
package cz.fenlezo.mobile

data class OrderDetail(
    val shopId: String,
    val shopName: String,
    val id: Long,
    val reference: String,
    val customer: String,
    val email: String,
    val total: String,
    val payment: String,
    val carrier: String,
    val trackingNumber: String,
    val trackingUrl: String,
    val phone: String,
    val status: String,
    val statusId: Long,
    val statusColor: String,
    val weight: String,
    val address: String,
    val products: List<OrderProduct>,
    val history: List<OrderHistoryItem>,
    val documents: OrderDocuments = OrderDocuments()
)
