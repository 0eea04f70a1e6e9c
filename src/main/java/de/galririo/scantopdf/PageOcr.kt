/*
 * Decodes a stored page image, runs ML Kit's on-device Latin text recognition on it while blocking
 * the calling thread, and flattens the result into OcrLine and OcrWord values carrying pixel
 * bounds. One recognizer client per instance is shared by every recognize call until close
 * releases it.
 */
package de.galririo.scantopdf

import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException

/**
 * On-Device-Texterkennung (ML Kit, Latin-Script) fuer gespeicherte Seitenbilder.
 * Wiederverwende eine Instanz fuer mehrere Seiten und rufe [close] dann auf.
 */
class PageOcr : Closeable {

    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /** Erkennt [page] synchron. Liefert leere Liste, wenn kein Text da ist. */
    fun recognize(page: File): List<OcrLine> {
        // decodeFile yields null for a missing or undecodable file, which is turned into an
        // IOException here.
        val bitmap = BitmapFactory.decodeFile(page.path)
            ?: throw IOException("Page ${page.name} is not a valid image")
        try {
            // Rotation 0 takes the pixels as stored; Tasks.await blocks until ML Kit finishes and
            // must not run on the main thread.
            val result = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)))
            return buildList {
                for (block in result.textBlocks) {
                    for (line in block.lines) {
                        // Lines without a bounding box are skipped because their vertical position
                        // is unknown.
                        val bb = line.boundingBox ?: continue
                        val words = line.elements.mapNotNull { element ->
                            val eb = element.boundingBox ?: return@mapNotNull null
                            val t = element.text
                            // Blank elements are dropped, so a line whose words are all blank is
                            // not added.
                            if (t.isBlank()) null else OcrWord(t, eb.left, eb.right)
                        }
                        // A height of zero (top equal to bottom) marks a degenerate box, which is
                        // excluded.
                        if (words.isNotEmpty() && bb.height() > 0) {
                            add(OcrLine(bb.top, bb.bottom, words))
                        }
                    }
                }
            }
        } finally {
            // Recycling in finally frees the pixels even when recognition throws; the result keeps
            // only strings and coordinates.
            bitmap.recycle()
        }
    }

    override fun close() = recognizer.close()
}
