/*
 * Writes the scanned pages as a searchable PDF into Download/ScanToPDF/ through MediaStore. Each
 * page's JPEG fills one PDF page, and the recognized words lie on it as invisible text (render
 * mode 3) at their places, so viewers can search and select them.
 */
package de.galririo.scantopdf

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

/** Builds the PDF and stores it as a new Downloads row. */
object PdfExporter {

    /** Page width in points (A4); the height follows the image's aspect ratio. */
    private const val PAGE_WIDTH = 595f

    /**
     * Saves [pages] with [textPerPage] as `[fileName].pdf` and returns the new row's Uri. A page
     * that does not decode throws [InvalidPageException]; on any failure the row is removed.
     */
    fun saveToDownloads(context: Context, pages: List<File>, fileName: String, textPerPage: List<List<OcrLine>>): Uri {
        val pdf = buildPdf(pages, textPerPage)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$fileName.pdf")
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, PdfLibrary.relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(PdfLibrary.collection, values)
            ?: throw IOException(context.getString(R.string.err_create_file))
        try {
            (resolver.openOutputStream(uri) ?: throw IOException(context.getString(R.string.err_open_file)))
                .use { it.write(pdf) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return uri
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /** The display name of [uri]'s row, or null when there is none. */
    fun displayName(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /** Objects: 1 catalog, 2 page tree, then page, content and image per page, the font last. */
    private fun buildPdf(pages: List<File>, textPerPage: List<List<OcrLine>>): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets += out.size()
            write("${offsets.size} 0 obj\n$dict\n")
            if (stream != null) {
                write("stream\n")
                out.write(stream)
                write("\nendstream\n")
            }
            write("endobj\n")
        }
        val font = 3 + 3 * pages.size
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { i, file ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw InvalidPageException(i + 1)
            val scale = PAGE_WIDTH / bounds.outWidth
            val height = bounds.outHeight * scale
            val content = StringBuilder("q ${fmt(PAGE_WIDTH)} 0 0 ${fmt(height)} 0 0 cm /Im0 Do Q\n")
            for (line in textPerPage.getOrElse(i) { emptyList() }) {
                val size = (line.bottom - line.top) * scale
                for (word in line.words) {
                    // Helvetica averages about half an em per character; Tz stretches it to the box.
                    val stretch = 100f * (word.right - word.left) * scale / (size * 0.5f * word.text.length)
                    val text = word.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    content.append(
                        "BT 3 Tr /F1 ${fmt(size)} Tf ${fmt(stretch)} Tz 1 0 0 1 ${fmt(word.left * scale)} " +
                            "${fmt(height - line.bottom * scale)} Tm ($text) Tj ET\n",
                    )
                }
            }
            val stream = content.toString().toByteArray(Charsets.ISO_8859_1)
            val image = file.readBytes()
            obj(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${fmt(PAGE_WIDTH)} ${fmt(height)}] /Resources " +
                    "<< /XObject << /Im0 ${3 * i + 5} 0 R >> /Font << /F1 $font 0 R >> >> " +
                    "/Contents ${3 * i + 4} 0 R >>",
            )
            obj("<< /Length ${stream.size} >>", stream)
            obj(
                "<< /Type /XObject /Subtype /Image /Width ${bounds.outWidth} /Height ${bounds.outHeight} " +
                    "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${image.size} >>",
                image,
            )
        }
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val xref = out.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private fun fmt(value: Float) = String.format(Locale.ROOT, "%.2f", value)
}
