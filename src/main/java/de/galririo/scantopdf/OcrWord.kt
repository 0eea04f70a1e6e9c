package de.galririo.scantopdf

/** Ein erkanntes Wort mit horizontalen Grenzen ([left]/[right] in Bitmap-Pixeln). */
class OcrWord(
    val text: String,
    val left: Int,
    val right: Int,
)
