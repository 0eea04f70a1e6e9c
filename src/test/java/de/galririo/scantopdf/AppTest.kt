/*
 * Tests the main screen's jobs through MainActivity, with the stand-ins in place: start, scan,
 * arrange, save and info.
 */
package de.galririo.scantopdf

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreProvider

/**
 * The view model factory keeps the first test's Application in a static field; Robolectric gives
 * each test a new one, so the field is cleared after each test that starts MainActivity.
 */
internal fun forgetViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/**
 * Native graphics mode makes Bitmap, Canvas and compress draw and encode real pixels, which the
 * printed page text and the searchable-PDF check depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {

    // The rule launches MainActivity before each test and finishes it afterwards.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The getter reads the activity's application on each access, so it always refers to the
    // current test's Application.
    private val app get() = rule.activity.application

    @Before
    fun registerMediaStore() {
        // The provider class is registered under the "media" authority before each test, so
        // MediaStore Uris resolve through it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    @After
    fun tearDown() = forgetViewModelFactory()

    /** A white page with [text] printed on it. */
    private fun page(text: String) = File(app.cacheDir, "$text.png").apply {
        // The bitmap is a 1200 by 400 white page with the text drawn at size 80 from x = 50,
        // baseline y = 200, large enough for recognition.
        val bitmap = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText(text, 50f, 200f, Paint().apply { textSize = 80f })
        }
        // The page is written as a PNG with no loss, into the cache directory under the text's own
        // name.
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Taps Scan and answers the scanner's image picker with [files]. */
    private fun scan(vararg files: File) {
        rule.onNodeWithText("Scan").performClick()
        // The scan must have launched an ACTION_OPEN_DOCUMENT picker, which is then answered with
        // the given files.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, rule.pick(files.toList()).action)
        rule.settle()
    }

    @Test
    fun startShowsTheEmptyMainScreen() {
        listOf("ScanToPDF", "No pages yet", "Tap Scan to add pages.").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithContentDescription("Saved PDFs").performClick()
        rule.settle()
        rule.onNodeWithText("No saved PDFs yet.").assertIsDisplayed()
    }

    @Test
    fun scanAddsThePickedPages() {
        scan(page("ONE"), page("TWO"))
        // Two pages give "Page 2", a count of 2 on the save button and the "Add pages" label in
        // place of "Scan".
        listOf("Page 2", "Save PDF (2)", "Add pages").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Add pages").performClick()
        // Tapping Add pages keeps the label, since pages are still present, so "Scan" never
        // reappears.
        rule.onNodeWithText("Scan").assertDoesNotExist()
    }

    @Test
    fun unreadableImageIsReported() {
        // A text file named .png does not decode, so the import must report its failure.
        scan(File(app.cacheDir, "bad.png").apply { writeText("no image") })
        rule.onNodeWithText("The pages could not be imported", substring = true).assertIsDisplayed()
    }

    @Test
    fun dragReordersForARestartAndRemoveDeletesThePage() {
        scan(page("ONE"), page("TWO"))
        // A fresh ScanViewModel on the same Application reads the stored order, separately from
        // the activity's instance.
        val before = ScanViewModel(app).pages.toList()
        rule.drag("Page 1", "Page 2")
        // With two pages, dropping page 1 on page 2 reverses the order, and a new view model sees
        // it.
        assertEquals(before.reversed(), ScanViewModel(app).pages.toList())
        // After the swap, the first remove button belongs to before[1]. Removing it leaves only
        // before[0] and deletes before[1]'s file.
        rule.onAllNodesWithContentDescription("Remove page", useUnmergedTree = true)[0].performClick()
        rule.waitForIdle()
        assertEquals(listOf(before[0]), ScanViewModel(app).pages.toList())
        assertFalse(before[1].exists())
    }

    @Test
    fun saveWritesASearchablePdfAndShowsTheBanner() {
        scan(page("INVOICE"))
        rule.onNodeWithText("Save PDF (1)").performClick()
        // A name of only a space is blank, so Save stays disabled.
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // " Letter " is trimmed to "Letter", giving Letter.pdf.
        rule.onNode(hasSetTextAction()).performTextReplacement(" Letter ")
        rule.onNodeWithText("Save").performClick()
        rule.settle()
        rule.onNodeWithText("Saved in Download/ScanToPDF as Letter.pdf").assertIsDisplayed()
        rule.onNodeWithText("No pages yet").assertIsDisplayed()
        val pdf = PdfLibrary.list(app).single()
        // PDFBox extracts the invisible text layer. Finding INVOICE shows that the recognized
        // words reached the PDF.
        val text = Loader.loadPDF(app.contentResolver.openInputStream(pdf.uri)!!.use { it.readBytes() }).use { PDFTextStripper().getText(it) }
        assertTrue(text, "INVOICE" in text)
        rule.onNodeWithText("Open").performClick()
        // Open must start an activity whose data is the saved PDF's Uri.
        assertEquals(pdf.uri, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun infoShowsTheVersion() {
        rule.onNodeWithContentDescription("About ScanToPDF").performClick()
        // The version line comes from BuildConfig and must disappear once OK closes the dialog.
        rule.onNodeWithText("Version ${BuildConfig.VERSION_NAME}").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Version ${BuildConfig.VERSION_NAME}").assertDoesNotExist()
    }
}
