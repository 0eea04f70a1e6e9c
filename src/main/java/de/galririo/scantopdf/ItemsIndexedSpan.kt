/*
 * Lets a grid span callback that wants scope, index and file be called with only scope and index,
 * reading the file from items at that index.
 */
package de.galririo.scantopdf

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import java.io.File

class ItemsIndexedSpan(
    private val span: (LazyGridItemSpanScope, Int, File) -> GridItemSpan,
    private val items: List<File>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan =
        span(scope, index, items[index])
}
