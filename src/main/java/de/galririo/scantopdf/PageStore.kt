/*
 * Copies an image given by content Uri into a directory as a JPEG, shrinking it during decoding so
 * its longer side is at most MAX_SIDE pixels. The object holds no state besides its constants.
 */
package de.galririo.scantopdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/** Ablage der aufgenommenen Seiten als JPEG-Dateien. */
object PageStore {

    private const val MAX_SIDE = 2400
    private const val JPEG_QUALITY = 85

    /**
     * Dekodiert das Bild mit dem Software-Allokator, verkleinert es dabei auf
     * hoechstens [MAX_SIDE] Pixel Kantenlaenge und schreibt es als JPEG in [dir].
     * Liefert die geschriebene Datei.
     */
    fun save(context: Context, uri: Uri, dir: File, index: Int): File {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val bmp = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val srcW = info.size.width
            val srcH = info.size.height
            // Example: a 4000x3000 source gives scale 0.6 and a 2400x1800 target, while a 1200x900
            // source gives scale 1 and keeps its size.
            val scale = minOf(1f, MAX_SIDE / maxOf(srcW, srcH).toFloat())
            if (scale < 1f) {
                decoder.setTargetSize(
                    (srcW * scale).roundToInt(),
                    (srcH * scale).roundToInt(),
                )
            }
            // The software allocator places the pixels in ordinary memory rather than in a
            // hardware-backed buffer.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // The name combines the current time with a zero-padded index, e.g. index 7 becomes
        // "_007", so pages sort by index within one run.
        val name = String.format(Locale.US, "page_%d_%03d.jpg", System.currentTimeMillis(), index)
        val file = File(dir, name)
        file.outputStream().buffered().use {
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
        }
        // Recycling happens only after use has flushed and closed the stream.
        bmp.recycle()
        return file
    }
}
