/*
 * Stand-in for ML Kit's InputImage under Robolectric: holds the bitmap that the text recognition
 * stand-in hands to Tesseract.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** An image to recognize; only upright bitmaps are taken. */
class InputImage private constructor(val bitmap: Bitmap) {

    companion object {
        /** Wraps [bitmap]; PageOcr passes its pixels as stored, with [rotationDegrees] 0. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, @Suppress("UNUSED_PARAMETER") rotationDegrees: Int) = InputImage(bitmap)
    }
}
