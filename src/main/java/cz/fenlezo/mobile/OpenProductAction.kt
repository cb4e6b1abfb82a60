/*
 * Lets the object be called as a plain function that opens the product's URL through a view
 * intent.
 */
package cz.fenlezo.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri

private class OpenProductAction(
    private val context: Context,
    private val product: OrderProduct
) : () -> Unit {
    override fun invoke() {
        openProduct()
    }

    fun openProduct() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(product.productUrl)))
    }
}
