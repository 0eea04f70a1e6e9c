/*
 * Decodes an image file into a Compose bitmap at one eighth of each dimension, giving null when
 * decoding fails.
 */
package de.galririo.scantopdf

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

class PageBitmapLoader(private val file: File) {
    fun load(): ImageBitmap? =
        BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply {
                inSampleSize = 8
            }
        )?.asImageBitmap()
}
