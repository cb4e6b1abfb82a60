/*
 * Draws one product row of an order detail list as a bordered card, called once per index by a
 * lazy list item builder. A product with a non-blank URL makes the whole card tappable, and the
 * tap opens that URL through a view intent; the card's inner layout comes from OrderProductCard.
 */
package cz.fenlezo.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OrderDetailItemContent(private val items: List<OrderProduct>, private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val product = items[index]
        Card(
            // Only products with a URL can be tapped to open it.
            modifier = Modifier.fillMaxWidth().then(
                if (product.productUrl.isNotBlank()) {
                    Modifier.clickable {
                        // ACTION_VIEW leaves the system to choose which app shows the parsed URL.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(product.productUrl)))
                    }
                } else {
                    Modifier
                },
            ),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
            border = BorderStroke(1.dp, appBorder),
        ) {
            OrderProductCard(product, context)
        }
    }
}
