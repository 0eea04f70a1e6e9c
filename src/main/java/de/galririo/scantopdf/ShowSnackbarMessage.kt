/*
 * Shows msg in a snackbar with the default duration; suspends until it is dismissed.
 */
package de.galririo.scantopdf

import androidx.compose.material3.SnackbarHostState

/** Snackbar mit der übergebenen Meldung anzeigen. */
internal suspend fun showSnackbarMessage(snackbar: SnackbarHostState, msg: String) {
    snackbar.showSnackbar(msg)
}
