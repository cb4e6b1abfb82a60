/*
 * Renders one shop's card row inside a column: an accent badge, the shop's name, API URL and
 * group, an enable switch and a "⋮" button that opens an edit/remove dropdown. The caller owns the
 * menu's visibility as a MutableState<Boolean>. MenuOpen sets it true, and MenuClose and both menu
 * items set it false. Switching and removing go through AppState, while editing is handed back to
 * the caller through onEdit. Each callback object is remembered, keyed on its inputs, so the same
 * instance is reused across recompositions until those inputs change.
 */
package cz.fenlezo.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.ShopCardContent(accent: Color, shop: ShopConnection, state: AppState, menuExpanded: MutableState<Boolean>, onEdit: (ShopConnection) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(accent), contentAlignment = Alignment.Center) {
            Text("◇", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives this column all the width left over, which keeps the switch and glyphs
        // at the right edge. The name and URL are held to one line each.
        Column(Modifier.weight(1f)) {
            Text(shop.name, color = appText, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            Text(shop.apiUrl, color = appTextSecondary, fontSize = 11.sp, maxLines = 1)
            Spacer(Modifier.height(11.dp))
            // A group that is empty or only whitespace shows the localized "no_group" text instead
            // of passing through groupLabel.
            Text(if (shop.group.isBlank()) I18n.t(state.language, "no_group") else groupLabel(state.language, shop.group), color = appTextSecondary, fontSize = 12.sp)
        }

        // The switch shows shop.enabled exactly as given and keeps no local state. Its position
        // follows whatever shop the caller recomposes this card with.
        Switch(
            checked = shop.enabled,
            onCheckedChange = remember(state, shop) { ShopToggle(state, shop) },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Color(0xFF8B35E8),
                uncheckedThumbColor = Color(0xFF8C97A5),
                uncheckedTrackColor = Color(0xFF34404E),
                uncheckedBorderColor = Color(0xFF526071)
            )
        )
        Text("≡", modifier = Modifier.padding(start = 8.dp, top = 10.dp, end = 2.dp, bottom = 10.dp), color = appMuted, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The Box anchors the DropdownMenu to the "⋮" glyph, so the menu opens at that spot.
        Box(contentAlignment = Alignment.TopStart) {
            Text("⋮", modifier = Modifier.clickable(onClick = remember(menuExpanded) { MenuOpen(menuExpanded) }).padding(start = 8.dp, top = 8.dp, end = 0.dp, bottom = 8.dp), color = appTextSecondary, fontSize = 24.sp)
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = remember(menuExpanded) { MenuClose(menuExpanded) }
            ) {
                // The item lambdas capture the shop, state and onEdit passed to this
                // recomposition.
                ShopMenuItems(menuExpanded, onEdit, shop, state)
            }
        }
    }
}

/** The shop's switch: enables or disables the shop through AppState. */
class ShopToggle(private val state: AppState, private val shop: ShopConnection) : (Boolean) -> Unit {
    /**
     * The Boolean is the switch's requested new value and is passed on unchanged.
     */
    override fun invoke(enabled: Boolean) = state.setShopEnabled(shop, enabled)
}

/**
 * Setting true when the menu is already open changes nothing, so repeated taps are harmless.
 */
class MenuOpen(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = true
    }
}

/**
 * Used as onDismissRequest, so a tap outside the menu or a back press hides it.
 */
class MenuClose(private val menuExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}

// The items of the shop's ⋮ menu; each closes the menu before it acts.
@Composable
fun ShopMenuItems(menuExpanded: MutableState<Boolean>, onEdit: (ShopConnection) -> Unit, shop: ShopConnection, state: AppState) {
    DropdownMenuItem(text = { Text(I18n.t(state.language, "edit")) }, onClick = { menuExpanded.value = false; onEdit(shop) })
    // Removal calls state.deleteShop right away, with no confirmation step in this code.
    DropdownMenuItem(text = { Text(I18n.t(state.language, "remove"), color = appError) }, onClick = { menuExpanded.value = false; state.deleteShop(shop) })
}
