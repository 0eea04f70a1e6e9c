/*
 * Suspends until the snackbar showing the message is dismissed or times out, as showSnackbar does.
 */
package de.galririo.scantopdf

import androidx.compose.material3.SnackbarHostState

/**
 * Shows [msg] in the error snackbar.
 */
private class ShowErrorSnackbar(
    private val snackbar: SnackbarHostState,
    private val msg: String,
) {
    suspend operator fun invoke() {
        snackbar.showSnackbar(msg)
    }
}
