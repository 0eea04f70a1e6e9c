/*
 * The start: MainActivity under Robolectric, with the stand-ins of stubs/ registered, driven by
 * commands read from standard input, one a line (see README). After each command it waits until
 * the app is idle, prints the intents that the app started and, when a command fails, why.
 */
package de.galririo.scantopdf

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreProvider

/** Waits until the app shows no progress indicator and Compose is idle. */
internal fun ComposeTestRule.settle() {
    do {
        repeat(2) {
            Thread.sleep(300)
            waitForIdle()
        }
    } while (onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty())
}

/** Long-presses the node with text [from] and moves it, in steps, onto the one with text [to]. */
internal fun ComposeTestRule.drag(from: String, to: String) {
    val (start, end) = listOf(from, to).map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.center }
    val root = onAllNodes(isRoot()).onFirst()
    root.performTouchInput { down(start); advanceEventTime(1000); moveBy(Offset(1f, 1f)) }
    repeat(20) {
        root.performTouchInput { moveBy((end - start) / 20f) }
        waitForIdle()
    }
    root.performTouchInput { up() }
    waitForIdle()
}

/** Answers the scanner's open picker with [files] as the picked images; gives the picker's intent. */
internal fun AndroidComposeTestRule<*, MainActivity>.pick(files: List<File>): Intent {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult ?: error("no picker open")
    val uris = files.map { Uri.fromFile(it.absoluteFile) }
    val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip }) }
    return request.intent
}

/**
 * Commands: `tap TEXT` (a text or description), `drag N M` (long-press page N, drop it on page M),
 * `type TEXT` (into the text field), `back`, `pick FILE...` (answer the scanner's picker), `show`
 * (the screen's texts), `shot FILE.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        rule.settle()
        System.`in`.bufferedReader().lineSequence().forEach { line ->
            println("> $line")
            val words = line.trim().split(' ')
            val arg = words.drop(1).joinToString(" ")
            runCatching {
                when (words[0]) {
                    "tap" -> tap(arg)
                    "drag" -> words.drop(1).map { rule.activity.getString(R.string.page_n, it.toInt()) }.let { (from, to) -> rule.drag(from, to) }
                    "type" -> rule.onNode(hasSetTextAction()).performTextReplacement(arg)
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    "pick" -> rule.pick(words.drop(1).map(::File))
                    "show" -> rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::show)
                    "shot" -> File(arg).outputStream().use { shot().compress(Bitmap.CompressFormat.PNG, 100, it) }
                    "" -> Unit
                    else -> error("unknown command")
                }
                rule.settle()
            }.onFailure { println("failed: ${it.message?.lineSequence()?.first()}") }
            generateSequence { shadowOf(rule.activity.application).nextStartedActivity }.forEach { println("started: ${describe(it)}") }
        }
    }

    private fun tap(text: String) {
        val matcher = hasText(text) or hasContentDescription(text)
        val clickable = rule.onAllNodes(matcher and hasClickAction())
        (if (clickable.fetchSemanticsNodes().isEmpty()) rule.onAllNodes(matcher) else clickable).onFirst().performClick()
    }

    /** Draws the activity's window into a bitmap. */
    private fun shot(): Bitmap {
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    private fun show(node: SemanticsNode) {
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  ($it)") }
        node.children.forEach(::show)
    }

    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action,
        intent.type,
        intent.data,
        intent.getStringExtra(Intent.EXTRA_TITLE),
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java),
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "[${describe(it)}]" },
    ).joinToString(" ")
}
