/*
 * Renders the lazy-list row for the saved PDF at a given index, followed by a divider. Open,
 * open-with and share pass the PDF's uri to helper functions that report problems through
 * showError. Rename and delete only store the PDF in the shared renaming or deleting state,
 * leaving follow-up to whoever observes those states.
 */
package de.galririo.scantopdf

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PdfItemContent(
    private val items: List<SavedPdf>,
    private val context: Context,
    private val showError: (String) -> Unit,
    private val renaming: MutableState<SavedPdf?>,
    private val deleting: MutableState<SavedPdf?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val pdf = items[index]
        PdfRow(
            pdf = pdf,
            onOpen = { openPdf(context, pdf.uri, showError) },
            onOpenWith = { openPdfWith(context, pdf.uri, showError) },
            onShare = { sharePdf(context, pdf.uri, pdf.name, showError) },
            onRename = { renaming.value = pdf },
            onDelete = { deleting.value = pdf },
        )
        // The divider starts 84 dp in from the leading edge rather than spanning the full width.
        HorizontalDivider(
            modifier = Modifier.padding(start = 84.dp),
        )
    }
}
