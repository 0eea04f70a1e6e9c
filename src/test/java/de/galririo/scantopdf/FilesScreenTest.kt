/*
 * Tests the saved PDFs through MainActivity against the MediaStore stand-in: list, open, open
 * with, share, rename and delete, and PdfLibrary's error paths.
 */
package de.galririo.scantopdf

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreProvider

/**
 * The same runner and native graphics setup as AppTest, so the JPEG page below really encodes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application

    @After
    fun tearDown() = forgetViewModelFactory()

    /** Saves PDFs named [names], a second apart, then opens the saved PDFs. */
    private fun showSaved(vararg names: String): List<SavedPdf> {
        // The provider is registered here rather than in a @Before method, so each test that calls
        // showSaved gets it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val page = File(app.cacheDir, "page.jpg")
        // The PDFs are built from one 40 by 30 JPEG page.
        page.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        names.forEachIndexed { i, name ->
            if (i > 0) Thread.sleep(1100)
            // An empty text list per page gives an image-only PDF.
            PdfExporter.saveToDownloads(app, listOf(page), name, listOf(emptyList()))
        }
        rule.onNodeWithContentDescription("Saved PDFs").performClick()
        rule.settle()
        // The list is read after the screen opens, in PdfLibrary's order.
        return PdfLibrary.list(app)
    }

    private fun menu(pdf: String, item: String) {
        rule.onNodeWithContentDescription("Actions for $pdf").performClick()
        // Matching both the text and a click action picks the menu entry rather than any other
        // node with that text.
        rule.onNode(hasText(item) and hasClickAction()).performClick()
        rule.settle()
    }

    @Test
    fun listsNewestFirstWithSizeAndGoesBack() {
        // "Older" is saved first, so first() of the list is Newer, as the row order check
        // confirms.
        val newest = showSaved("Older", "Newer").first()
        // The unmerged tree exposes each row's text node separately, so the names are read in
        // screen order.
        val rows = rule.onAllNodes(hasText(".pdf", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("Newer.pdf", "Older.pdf"), rows)
        rule.onNodeWithText("Download/ScanToPDF · 2 files").assertIsDisplayed()
        // The size is formatted the way the platform formats it. [0] allows more than one node to
        // contain that text.
        rule.onAllNodes(hasText(Formatter.formatShortFileSize(app, newest.size), substring = true))[0].assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("No pages yet").assertIsDisplayed()
    }

    @Test
    fun openOpenWithAndShareStartTheirIntents() {
        val pdf = showSaved("Letter").single()
        rule.onNodeWithText("Letter.pdf").performClick()
        // nextStartedActivity hands back the recorded intents one at a time, oldest first.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf", pdf.uri), listOf(view.action, view.type, view.data))
        menu("Letter.pdf", "Open with")
        // The chooser wraps the real intent in EXTRA_INTENT, so the view intent is read from
        // there.
        val chosen = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_VIEW, pdf.uri), listOf(chosen.action, chosen.data))
        menu("Letter.pdf", "Share")
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, pdf.uri), listOf(shared.action, shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which the app turns into the "no app" snackbar.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("Letter.pdf").performClick()
        rule.onNodeWithText("No app found to open PDFs.").assertIsDisplayed()
    }

    @Test
    fun renameRefusesATakenNameThenRenames() {
        showSaved("Taken", "Letter")
        menu("Letter.pdf", "Rename")
        // The field starts with the name without its .pdf extension.
        rule.onNode(hasSetTextAction()).assert(hasText("Letter")).performTextReplacement("taken")
        // "taken" differs only in case from Taken.pdf and is still refused, with the typed name in
        // the message.
        rule.onNode(hasText("Rename") and hasClickAction()).performClick()
        rule.settle()
        rule.onNodeWithText("A file named taken.pdf already exists.").assertIsDisplayed()
        menu("Letter.pdf", "Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("Renamed")
        rule.onNode(hasText("Rename") and hasClickAction()).performClick()
        rule.settle()
        // A set is compared because the order of this list is not what is being checked here.
        assertEquals(setOf("Taken.pdf", "Renamed.pdf"), PdfLibrary.list(app).map { it.name }.toSet())
        rule.onNodeWithText("Renamed.pdf").assertIsDisplayed()
    }

    @Test
    fun deleteRemovesThePdfAfterConfirming() {
        showSaved("Letter")
        menu("Letter.pdf", "Delete")
        rule.onNodeWithText("Delete Letter.pdf for good?").assertIsDisplayed()
        // The dialog's confirm button is picked by its text together with a click action.
        rule.onNode(hasText("Delete") and hasClickAction()).performClick()
        rule.settle()
        rule.onNodeWithText("No saved PDFs yet.").assertIsDisplayed()
        assertTrue(PdfLibrary.list(app).isEmpty())
    }

    @Test
    fun renameAndDeleteOfAMissingRowFail() {
        val pdf = showSaved("Gone").single()
        // The row is removed directly through the resolver, so PdfLibrary still holds a SavedPdf
        // whose row no longer exists.
        app.contentResolver.delete(pdf.uri, null, null)
        // Both calls must throw IOException with the user-facing message.
        assertEquals("The PDF could not be renamed.", assertThrows(IOException::class.java) { PdfLibrary.rename(app, pdf, "New") }.message)
        assertEquals("The PDF could not be deleted.", assertThrows(IOException::class.java) { PdfLibrary.delete(app, pdf) }.message)
    }
}
