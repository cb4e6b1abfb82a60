package cz.fenlezo.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A clickable card with the order reference, status, customer, shop, total,
// date and an unread marker.
@Composable
fun OrderCard(order: OrderSummary, shopColor: String, isUnread: Boolean, language: AppLanguage, onClick: () -> Unit) {
    val accent = parseStatusColor(shopColor)
    Card(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(17.dp))
        .clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = appSurface), border = BorderStroke(1.dp, appBorder)) {
        Row(Modifier.fillMaxWidth()) {
            Box(Modifier
                .width(4.dp)
                .height(126.dp)
                .background(accent))
            Column(Modifier
                .padding(13.dp)
                .fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("#${order.reference}", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    StatusBadge(order.status, order.statusColor)
                }
                Spacer(Modifier.height(4.dp))
                Text(order.customer, color = appText)
                Spacer(Modifier.height(3.dp))
                Text(order.shopName, color = appTextSecondary, fontSize = 12.sp, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(order.total, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (isUnread) {
                            Text(I18n.t(language, "new_order"), color = Color(0xFFB35CFF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                        }
                        ShopDot(shopColor, 9)
                        Spacer(Modifier.width(5.dp))
                        Text(order.shopName, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Text(order.date, color = appMuted, fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
            }
        }
    }
}
