/*
 * Stand-in for ML Kit's Latin-script recognizer options under Robolectric; Tesseract's English
 * model does the recognition.
 */
package com.google.mlkit.vision.text.latin

/** Options of the Latin-script recognizer; only the defaults exist. */
class TextRecognizerOptions private constructor() {

    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
