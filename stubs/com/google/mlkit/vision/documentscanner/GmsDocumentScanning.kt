/*
 * Stand-in for Play services' ML Kit document scanner under Robolectric: its start intent is the
 * system's picker for images (several at once), and its result reads the picked images' Uris as
 * the scanned pages.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Scanner options; only the JPEG result format is asked for. */
class GmsDocumentScannerOptions private constructor() {

    class Builder {
        fun setResultFormats(@Suppress("UNUSED_PARAMETER") format: Int) = this

        fun build() = GmsDocumentScannerOptions()
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
    }
}

/** Hands out scanners. */
object GmsDocumentScanning {
    fun getClient(@Suppress("UNUSED_PARAMETER") options: GmsDocumentScannerOptions) = GmsDocumentScanner()
}

/** A scanner whose start intent picks images. */
class GmsDocumentScanner internal constructor() {

    fun getStartScanIntent(activity: Activity): Task<IntentSender> = Tasks.forResult(
        PendingIntent.getActivity(
            activity,
            0,
            Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
            PendingIntent.FLAG_IMMUTABLE,
        ).intentSender,
    )
}

/** The scanned pages, one per picked image. */
class GmsDocumentScanningResult private constructor(val pages: List<Page>) {

    class Page(val imageUri: Uri)

    companion object {
        /** Reads the picked Uris from [data]'s clip data, else its data; null without any. */
        @JvmStatic
        fun fromActivityResultIntent(data: Intent?): GmsDocumentScanningResult? {
            val clip = data?.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
            return if (uris.isEmpty()) null else GmsDocumentScanningResult(uris.map(::Page))
        }
    }
}
