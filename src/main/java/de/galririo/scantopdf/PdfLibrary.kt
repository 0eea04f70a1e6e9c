/*
 * Lists, previews, renames and deletes the PDFs kept in the shared Downloads collection under
 * Download/ScanToPDF/ through the ContentResolver. list builds SavedPdf entries whose content Uris
 * are passed back to preview, rename and delete, and rename calls list itself for its collision
 * check. Failed renames and deletes surface as IOException with localized messages, while preview
 * catches every exception and returns null.
 */
package de.galririo.scantopdf

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException

/**
 * Verwaltung der gespeicherten PDFs im MediaStore-Ordner
 * Download/ScanToPDF/.
 */
object PdfLibrary {

    internal val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    /**
     * RELATIVE_PATH is compared by exact equality in list, so the trailing slash must match the
     * stored value, and files in subfolders are not included.
     */
    internal val relativePath = Environment.DIRECTORY_DOWNLOADS + "/ScanToPDF/"

    /** Listet alle vorhandenen PDFs, neueste zuerst. */
    fun list(context: Context): List<SavedPdf> {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
        )
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND " +
            "${MediaStore.MediaColumns.MIME_TYPE} = ?"
        // The two values bind the two ? placeholders in order: folder first, then MIME type.
        val args = arrayOf(relativePath, "application/pdf")
        val order = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"

        val result = mutableListOf<SavedPdf>()
        // A null cursor leaves the list empty; use closes the cursor after iteration.
        context.contentResolver.query(collection, projection, selection, args, order)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val modCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            while (c.moveToNext()) {
                // Each entry's Uri is the collection Uri with the row's _ID appended.
                result += SavedPdf(
                    uri = ContentUris.withAppendedId(collection, c.getLong(idCol)),
                    name = c.getString(nameCol) ?: "?",
                    size = c.getLong(sizeCol),
                    modified = c.getLong(modCol) * 1000L, // Sekunden -> Millisekunden
                )
            }
        }
        return result
    }

    /** Erzeugt eine Miniaturansicht der ersten Seite samt Seitenzahl; null bei Fehlern. */
    fun preview(context: Context, uri: Uri, widthPx: Int): Pair<Bitmap, Int>? {
        return try {
            // When openFileDescriptor returns null, the safe call makes the whole preview null.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
                PdfRenderer(fd).use { renderer ->
                    renderer.openPage(0).use { page ->
                        val height = widthPx * page.height / page.width
                        val bmp = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888)
                        // Page areas the PDF leaves unpainted would stay transparent, so the
                        // bitmap is filled white first.
                        bmp.eraseColor(android.graphics.Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // pageCount is read while the renderer is still open.
                        bmp to renderer.pageCount
                    }
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Benennt eine PDF um (ohne Endung angegeben -> wird ergaenzt).
     * Traegt bereits eine andere PDF den Zielnamen, scheitert der Vorgang
     * mit IOException.
     */
    fun rename(context: Context, pdf: SavedPdf, newBaseName: String) {
        // ".pdf" is always appended, so a base name "Scan.pdf" becomes "Scan.pdf.pdf".
        val newName = "$newBaseName.pdf"
        // This check is case-sensitive, so a rename that only changes case still proceeds to the
        // update.
        if (newName == pdf.name) return // nichts zu tun
        // Kollision pruefen: anderer Eintrag mit dem Zielnamen?
        val collision = list(context).any { it.uri != pdf.uri && it.name.equals(newName, ignoreCase = true) }
        if (collision) {
            throw IOException(context.getString(R.string.err_file_exists, newName))
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
        }
        val rows = context.contentResolver.update(pdf.uri, values, null, null)
        // An update that changes zero rows, for example because the entry is gone, is reported as
        // an IOException.
        if (rows == 0) throw IOException(context.getString(R.string.err_rename))
    }

    /** Opens [pdf] in a PDF viewer; throws ActivityNotFoundException when none takes it. */
    fun open(context: Context, pdf: SavedPdf) = context.startActivity(viewPdfIntent(pdf.uri))

    /** Offers the apps that open [pdf] in a chooser. */
    fun openWithChooser(context: Context, pdf: SavedPdf) = context.startActivity(openPdfWithIntent(context, pdf.uri))

    /** Shares [pdf] through a chooser. */
    fun share(context: Context, pdf: SavedPdf) = context.startActivity(sharePdfIntent(context, pdf.uri, pdf.name))

    /** Loescht eine PDF aus dem Speicher. */
    fun delete(context: Context, pdf: SavedPdf) {
        val rows = context.contentResolver.delete(pdf.uri, null, null)
        // A deletion that removes zero rows is reported the same way.
        if (rows == 0) throw IOException(context.getString(R.string.err_delete))
    }
}
