/*
 * Maps a list index to the content type of the product there.
 */
package cz.fenlezo.mobile

class OrderDetailItemsContentType(private val contentType: (OrderProduct) -> Any?, private val items: List<OrderProduct>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
