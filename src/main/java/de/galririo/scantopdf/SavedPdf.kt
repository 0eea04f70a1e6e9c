package de.galririo.scantopdf

import android.net.Uri

/** Metadaten einer gespeicherten PDF im Download/ScanToPDF-Ordner. */
data class SavedPdf(
    val uri: Uri,
    val name: String,
    val size: Long,
    val modified: Long, // Millisekunden seit Epoche
)
