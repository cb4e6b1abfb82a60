/*
 * Turns a horizontal drag into a call to go to the previous or next item by adding each drag step
 * into a shared total and checking that total when the drag ends.
 */
package cz.fenlezo.mobile

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class HorizontalDragHandler(
    private val dragTotal: MutableState<Float>,
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { dragTotal.value = 0f },
            onDragEnd = {
                // A swipe to the right goes to the previous item, a swipe to the left to the next one
                when {
                    // A total from -130 to 130 inclusive, such as 100, calls neither callback, and
                    // the total is reset either way.
                    dragTotal.value > 130f -> onPrevious()
                    dragTotal.value < -130f -> onNext()
                }
                dragTotal.value = 0f
            },
            onDragCancel = { dragTotal.value = 0f },
        ) { _, dragAmount ->
            dragTotal.value += dragAmount
        }
    }
}
