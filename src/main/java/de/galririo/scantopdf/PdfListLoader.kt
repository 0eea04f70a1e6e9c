/*
 * Loads the list of saved PDFs from PdfLibrary; any failure yields an empty list.
 */
package de.galririo.scantopdf

import android.content.Context

internal class PdfListLoader(
    private val context: Context,
) {
    suspend operator fun invoke(): List<SavedPdf> =
        runCatching { PdfLibrary.list(context) }.getOrElse { emptyList() }
}
