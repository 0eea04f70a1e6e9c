package de.galririo.scantopdf

/** Eine erkannte Textzeile; [top]/[bottom] in Bitmap-Pixeln. */
class OcrLine(
    val top: Int,
    val bottom: Int,
    val words: List<OcrWord>,
)
