/*
 * Renders one reorderable page thumbnail in a lazy grid, keyed by file name and driven by a shared
 * ReorderableLazyGridState. While an item is dragged, it animates to 1.06 scale and a 12 dp
 * shadow, and it eases back to 1 and 0 dp when dropped. A long press starts the drag with haptic
 * feedback. When the drag ends, a second haptic plays and onMoveFinished runs. Deleting a
 * thumbnail calls onRemove with its file.
 */
package de.galririo.scantopdf

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import java.io.File
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

class PageGridItemContent(
    private val items: List<File>,
    private val reorderState: ReorderableLazyGridState,
    private val onRemove: (File) -> Unit,
    private val haptic: HapticFeedback,
    private val onMoveFinished: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val file = items[index]

        // This key has to equal the grid's own item key so the drag tracks the right item.
        scope.ReorderableItem(
            reorderState,
            key = file.name
        ) { isDragging ->
            val scale by animateFloatAsState(
                if (isDragging) 1.06f else 1f,
                label = "scale"
            )
            val elevation by animateDpAsState(
                if (isDragging) 12.dp else 0.dp,
                label = "elevation"
            )

            val dragModifier = Modifier
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
                .shadow(elevation, RoundedCornerShape(6.dp))
                .longPressDraggableHandle(
                    onDragStarted = {
                        haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                    },
                    onDragStopped = {
                        haptic.performHapticFeedback(HapticFeedbackType.GestureEnd)
                        onMoveFinished()
                    }
                )

            // Shown page numbers are 1-based, so the item at index 0 is labelled 1.
            PageThumb(
                index = index + 1,
                file = file,
                onDelete = { onRemove(file) },
                modifier = dragModifier
            )
        }
    }
}
