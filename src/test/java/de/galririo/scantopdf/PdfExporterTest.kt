/*
 * Tests the searchable PDF export into Download/ScanToPDF through the MediaStore stand-in.
 */
package de.galririo.scantopdf

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreProvider

/** Saves pages with recognized words and reads the PDF back with PDFBox. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfExporterTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun registerMediaStore() {
        // Registers the stub provider under the "media" authority before each test, so the
        // Downloads Uris that PdfExporter inserts into, opens and queries reach a provider under
        // Robolectric.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    private fun page(name: String) = File(context.cacheDir, name).apply {
        // Writes a blank 400×300 JPEG at quality 90, so each page decodes; the recognized words
        // passed to the export need not appear in the image.
        outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun savesWordsAsTextOfTheirPages() {
        // Holds one inner list of lines per page, in page order, so the first page gets two words
        // and the second page gets one.
        val text = listOf(
            listOf(OcrLine(10, 40, listOf(OcrWord("Invoice", 20, 120), OcrWord("(2026)", 130, 220)))),
            listOf(OcrLine(100, 130, listOf(OcrWord("Total", 50, 150)))),
        )
        // The name "Scan" is passed without an extension; both displayName and the library's
        // single entry must give it back with ".pdf" added.
        val uri = PdfExporter.saveToDownloads(context, listOf(page("a.jpg"), page("b.jpg")), "Scan", text)
        assertEquals("Scan.pdf", PdfExporter.displayName(context, uri))
        assertEquals("Scan.pdf", PdfLibrary.list(context).single().name)
        // Reads the saved bytes back through the same resolver and extracts text one page at a
        // time, with startPage and endPage set to the same number, so each word can be checked
        // against its own page.
        val pages = Loader.loadPDF(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }).use { doc ->
            (1..doc.numberOfPages).map { n -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc) }
        }
        assertEquals(2, pages.size)
        // The extracted text is the assertion message, so a failure shows what came out; "(2026)"
        // checks that parentheses, which delimit PDF literal strings, survive as written.
        assertTrue(pages[0], "Invoice" in pages[0] && "(2026)" in pages[0])
        assertTrue(pages[1], "Total" in pages[1])
        // Ensures the second page's word does not leak into the first page's text.
        assertFalse("Total" in pages[0])
    }

    @Test
    fun pageThatDoesNotDecodeFailsWithItsNumberAndLeavesNoRow() {
        // The file has a .jpg name but holds text, so it cannot decode; it comes second, after a
        // good page.
        val bad = File(context.cacheDir, "bad.jpg").apply { writeText("no image") }
        val e = assertThrows(InvalidPageException::class.java) {
            PdfExporter.saveToDownloads(context, listOf(page("a.jpg"), bad), "Bad", listOf(emptyList(), emptyList()))
        }
        // The page number counts from 1, so the second page in the list reports 2.
        assertEquals(2, e.pageNumber)
        assertTrue(PdfLibrary.list(context).isEmpty())
    }

    @Test
    fun displayNameIsNullWithoutRow() {
        val uri = PdfExporter.saveToDownloads(context, listOf(page("a.jpg")), "Gone", listOf(emptyList()))
        // In the stub, deleting through the resolver removes both the row and its file, so the
        // later lookup finds no row.
        context.contentResolver.delete(uri, null, null)
        assertNull(PdfExporter.displayName(context, uri))
    }
}
