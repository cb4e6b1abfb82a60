/*
 * Maps a list index to the key of the product there.
 */
package cz.fenlezo.mobile

class OrderDetailItemsKey(private val key: (OrderProduct) -> Any, private val items: List<OrderProduct>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
