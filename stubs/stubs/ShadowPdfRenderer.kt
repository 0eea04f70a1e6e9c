/*
 * Stand-in for the phone's PDF renderer under Robolectric, which cannot run it: opening a PDF
 * fails as it does for a file that the renderer cannot read, so the saved PDFs show their
 * placeholder instead of a preview. Registered in robolectric.properties.
 */
package stubs

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Refuses every PDF. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun __constructor__(input: ParcelFileDescriptor): Unit = throw IOException("no PDF renderer on this host")
}
