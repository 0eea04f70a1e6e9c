/*
 * Stand-in for ML Kit's on-device text recognition under Robolectric: the bitmap goes to Debian's
 * Tesseract, whose TSV output gives the words with their boxes, grouped here into blocks, lines
 * and elements as ML Kit's Text holds them. Recognition runs off the caller's thread and returns a
 * play-services Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/** Hands out recognizers. */
object TextRecognition {
    fun getClient(@Suppress("UNUSED_PARAMETER") options: TextRecognizerOptions) = TextRecognizer()
}

/** Recognized text: blocks of lines of elements (words), each with its box in image pixels. */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val boundingBox: Rect?, val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}

/** Recognizes images one after another on its own thread until [close]. */
class TextRecognizer internal constructor() : Closeable {

    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image.bitmap) }

    override fun close() = executor.shutdown()

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val tesseract = ProcessBuilder("tesseract", png.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
            val words = tesseract.inputStream.bufferedReader().readLines()
                .map { it.split('\t') }
                .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            if (tesseract.waitFor() != 0) throw IOException("tesseract failed")
            return Text(
                words.groupBy { it[2] }.values.map { block ->
                    Text.TextBlock(
                        block.groupBy { it[3] to it[4] }.values.map { line ->
                            val boxes = line.map {
                                val (left, top, width, height) = it.subList(6, 10).map(String::toInt)
                                Rect(left, top, left + width, top + height)
                            }
                            Text.Line(Rect(boxes[0]).apply { boxes.forEach(::union) }, line.zip(boxes) { w, b -> Text.Element(w[11], b) })
                        },
                    )
                },
            )
        } finally {
            png.delete()
        }
    }
}
