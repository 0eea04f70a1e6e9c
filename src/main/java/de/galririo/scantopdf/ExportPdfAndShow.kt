/*
 * Exports the scanned pages as a PDF, then either stores the new file's display name and Uri in
 * the caller's state and warns about pages without OCR text, or reports the error.
 */
package de.galririo.scantopdf

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

/** PDF exportieren, frischen Namen anzeigen, bei fehlendem OCR hinweisen. */
internal suspend fun exportPdfAndShow(
    vm: ScanViewModel,
    context: Context,
    name: String,
    snackbar: SnackbarHostState,
    savedName: MutableState<String>,
    savedUri: MutableState<Uri>,
) {
    // runCatching captures any exception, so the busy flag below is reset on both success and
    // failure.
    val outcome = runCatching { vm.exportPdf(name) }
    vm.busy = false
    outcome.onSuccess { result ->
        vm.clearPages()
        // Frischer Öffnen-Button: Anzeigename des eben erzeugten Eintrags abfragen,
        // Fallback `${name}.pdf`.
        val shown = PdfExporter.displayName(context, result.uri) ?: "$name.pdf"
        savedName.value = shown
        savedUri.value = result.uri
        // Warns only when at least one page lacks text; the count both picks the plural form and
        // fills its placeholder, so a count of 3 gives the plural wording with 3.
        if (result.pagesWithoutText > 0) {
            snackbar.showSnackbar(
                context.resources.getQuantityString(
                    R.plurals.ocr_missing, result.pagesWithoutText, result.pagesWithoutText,
                ),
                duration = SnackbarDuration.Long,
            )
        }
    }.onFailure { e ->
        snackbar.showSnackbar(context.getString(R.string.err_save, e.message ?: ""))
    }
}
