package cz.fenlezo.mobile

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The content of one product's card in the order detail: photo, name, variant, code, quantity.
@Composable
fun OrderProductCard(product: OrderProduct, context: Context) {
    val language = remember(context) { loadLanguage(context) }
    var image by remember(product.imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    // The photo is fetched off the main thread; until it arrives (or when it fails) no_photo shows.
    LaunchedEffect(product.imageUrl) {
        if (product.imageUrl.isNotBlank()) image = withContext(Dispatchers.IO) {
            runCatching { URL(product.imageUrl).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
        }
    }
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(appSurfaceSoft), contentAlignment = Alignment.Center) {
            val bitmap = image
            if (bitmap != null) Image(bitmap, contentDescription = product.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(I18n.t(language, "no_photo"), color = appMuted, fontSize = 10.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(product.name, color = appText, fontWeight = FontWeight.Bold)
            if (product.variant.isNotBlank()) Text(product.variant, color = appTextSecondary, fontSize = 12.sp)
            if (product.sku.isNotBlank()) Text(product.sku, color = appMuted, fontSize = 12.sp)
            if (product.productUrl.isNotBlank()) Text(I18n.t(language, "open_product"), color = appPurple, fontSize = 12.sp)
        }
        Text("${product.quantity} ×", color = appText, fontWeight = FontWeight.Bold)
    }
}
