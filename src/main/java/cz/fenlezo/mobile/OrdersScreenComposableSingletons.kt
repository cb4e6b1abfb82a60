/*
 * Keeps two composable lambdas as fields of a singleton object, so each is built once and reused:
 * one shows a text glyph, the other a 16 dp gap.
 */
package cz.fenlezo.mobile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object OrdersScreenComposableSingletons {
    internal val searchIcon: @Composable () -> Unit = {
        Text("\u2315")
    }
    /**
     * The LazyItemScope receiver means this lambda can only be invoked where lazy list item
     * content is expected.
     */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
}
