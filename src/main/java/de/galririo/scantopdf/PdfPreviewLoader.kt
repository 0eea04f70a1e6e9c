/*
 * Asks PdfLibrary for a preview of the PDF at the given thumbnail width and converts its bitmap to
 * a Compose ImageBitmap, keeping the count returned with it. A null preview stays null.
 */
package de.galririo.scantopdf

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal class PdfPreviewLoader(
    private val context: Context,
    private val pdf: SavedPdf,
    private val thumbWidthPx: Int,
) {
    suspend operator fun invoke(): Pair<ImageBitmap, Int>? =
        PdfLibrary.preview(context, pdf.uri, thumbWidthPx)?.let { (bitmap, count) ->
            bitmap.asImageBitmap() to count
        }
}
