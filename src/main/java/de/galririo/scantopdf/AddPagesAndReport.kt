/*
 * Hands the scanner result Uris to the view model and turns any exception from it into an error
 * snackbar.
 */
package de.galririo.scantopdf

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState

/** Seiten aus dem Scanner übernehmen, bei Fehler Snackbar zeigen. */
internal suspend fun addPagesAndReport(
    vm: ScanViewModel,
    uris: List<Uri>,
    snackbar: SnackbarHostState,
    context: Context,
) {
    try {
        vm.addPages(uris)
    } catch (e: Exception) {
        // An exception without a message fills the placeholder with an empty string.
        snackbar.showSnackbar(context.getString(R.string.err_pages_import, e.message ?: ""))
    }
}
