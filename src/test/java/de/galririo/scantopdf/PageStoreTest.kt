/*
 * Tests PageStore's scaling of large page images under Robolectric's native graphics.
 */
package de.galririo.scantopdf

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Checks that saved pages are JPEGs no larger than 2400 px on their longer side. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageStoreTest {

    /**
     * Native graphics lets the large PNG really be decoded, scaled and re-encoded.
     */
    @Test
    fun savesLargeImageAsJpegWithLongerSide2400() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val source = File(context.cacheDir, "big.png")
        source.outputStream().use {
            // The source is 4000 by 3000, four thirds as wide as it is high.
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The longer side, 4000, is scaled to 2400, a factor of 0.6, so the 3000 side becomes
        // 1800.
        val saved = PageStore.save(context, Uri.fromFile(source), context.cacheDir, 7)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(saved.path, bounds)
        // A bounds-only decode still reports the MIME type, which shows that the PNG was
        // re-encoded as a JPEG.
        assertEquals("image/jpeg", bounds.outMimeType)
        assertEquals(2400, bounds.outWidth)
        assertEquals(1800, bounds.outHeight)
    }
}
