/*
 * Reports an unavailable scanner as a long snackbar, putting the exception message, or an empty
 * string when there is none, into the localized text.
 */
package de.galririo.scantopdf

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** Hinweis, wenn der Scanner nicht verfügbar ist. */
internal suspend fun showScannerUnavailable(
    snackbar: SnackbarHostState,
    context: Context,
    e: Exception,
) {
    snackbar.showSnackbar(
        message = context.getString(R.string.err_scanner_unavailable, e.message ?: ""),
        duration = SnackbarDuration.Long,
    )
}
