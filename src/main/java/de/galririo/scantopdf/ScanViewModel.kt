/*
 * Holds scanned page images in the app cache, shows them in a Compose state list and exports them
 * as a PDF with recognized text. At construction the list is rebuilt from the cache folder and the
 * saved order file. Adding, removing and clearing pages change both files and list, while movePage
 * only reorders in memory, so saveOrder must follow to keep the order. Export copies the list,
 * recognizes each page off the main thread and then writes the PDF.
 */
package de.galririo.scantopdf

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScanViewModel(app: Application) : AndroidViewModel(app) {

    private val pageDir = File(app.cacheDir, "pages").apply { mkdirs() }
    /**
     * One page file name per line, read back by loadPages.
     */
    private val orderFile = File(pageDir, "order.txt")

    /** Seiten in Bildschirm-Reihenfolge. */
    val pages = mutableStateListOf<File>().apply { addAll(loadPages()) }

    var busy by mutableStateOf(false)

    var status by mutableStateOf<String?>(null)

    suspend fun addPages(uris: List<Uri>) {
        busy = true
        try {
            uris.forEachIndexed { i, uri ->
                pages.add(withContext(Dispatchers.IO) { PageStore.save(getApplication(), uri, pageDir, i) })
            }
        } finally {
            // Runs even if a save throws, so pages added before the failure keep their place in
            // the order file.
            saveOrder()
            busy = false
        }
    }

    fun movePage(from: Int, to: Int) {
        // Invalid or equal indices leave the list unchanged.
        if (from !in pages.indices || to !in pages.indices || from == to) return
        // For [a, b, c] with from 0 and to 2, removal gives [b, c] and insertion gives [b, c, a].
        pages.add(to, pages.removeAt(from))
    }

    fun removePage(file: File) {
        pages.remove(file)
        file.delete()
        saveOrder()
    }

    class ExportResult(val uri: Uri, val pagesWithoutText: Int)

    /**
     * Erkennt den Text jeder Seite und speichert das PDF im Downloads-Ordner.
     * Schlägt die Erkennung einer Seite fehl, wird sie ohne Text übernommen.
     */
    suspend fun exportPdf(fileName: String): ExportResult {
        /**
         * The copy keeps texts and images paired if the list changes while suspended.
         */
        val snapshot = pages.toList()
        try {
            val textPerPage = withContext(Dispatchers.IO) {
                PageOcr().use { ocr ->
                    snapshot.mapIndexed { i, file ->
                        withContext(Dispatchers.Main) {
                            status = getApplication<Application>().getString(R.string.status_ocr, i + 1, snapshot.size)
                        }
                        // A failed page gives null, counted as without text and exported with an
                        // empty list.
                        runCatching { ocr.recognize(file) }
                            .onFailure { Log.w(TAG, "Texterkennung fehlgeschlagen: ${file.name}", it) }
                            .getOrNull()
                    }
                }
            }
            status = getApplication<Application>().getString(R.string.status_saving)
            val uri = withContext(Dispatchers.IO) {
                PdfExporter.saveToDownloads(getApplication(), snapshot, fileName, textPerPage.map { it ?: emptyList() })
            }
            return ExportResult(uri, textPerPage.count { it == null })
        } finally {
            // Cleared on failure too.
            status = null
        }
    }

    fun clearPages() {
        pages.forEach { it.delete() }
        pages.clear()
        orderFile.delete()
    }

    fun saveOrder() {
        orderFile.writeText(pages.joinToString("\n") { it.name })
    }

    private fun loadPages(): List<File> {
        // A null listing counts as no pages.
        val byName = (pageDir.listFiles { f -> f.extension == "jpg" } ?: emptyArray())
            .associateBy { it.name }
        val ordered = if (orderFile.exists()) {
            orderFile.readLines().mapNotNull { byName[it.trim()] }
        } else {
            emptyList()
        }
        // Listed names come first and unknown ones are dropped, then the rest by name; order
        // "b.jpg" with a, b, c gives [b, a, c].
        return ordered + byName.values.filterNot { it in ordered }.sortedBy { it.name }
    }

    private companion object {
        const val TAG = "ScanToPDF"
    }
}
