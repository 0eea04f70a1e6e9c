/*
 * Lists the saved PDFs and lets the user open, open with another app, share, rename or delete each
 * one. The list is read from PdfLibrary on the IO dispatcher whenever the reload counter changes.
 * That counter goes up on every resume and after every rename or delete, so outside changes show
 * up on return. While the list is null a spinner shows, an empty list shows a hint, and otherwise
 * a lazy column of PdfRow entries appears. Rename and delete go through dialogs, each driven by a
 * nullable state that holds the affected file.
 */
package de.galririo.scantopdf

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Liste aller gespeicherten PDFs mit Vorschau-Thumbnail. Einträge lassen sich
 * öffnen, mit anderer App öffnen, teilen, umbenennen oder löschen.
 */
@Composable
fun FilesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so it is launched in the screen's
    // scope rather than awaited. Remembering the lambda per scope keeps the same instance across
    // recompositions.
    val showError: (String) -> Unit = remember(scope) { { msg -> scope.launch { snackbar.showSnackbar(msg) } } }

    BackHandler(onBack = onBack)

    // Null and empty mean different things: null shows the spinner, an empty list shows the
    // files_empty hint.
    val files = remember { mutableStateOf<List<SavedPdf>?>(null) } // null = laden
    // Only changes to this value matter. Each increment restarts the LaunchedEffect below, which
    // cancels any read still running and starts a fresh one.
    val reload = remember { mutableIntStateOf(0) }

    LaunchedEffect(reload.intValue) {
        // The old list stays in place until the new one arrives, because files is never reset to
        // null. So the spinner appears only before the first load and not on later reloads.
        files.value = withContext(Dispatchers.IO) { PdfListLoader(context)() }
    }

    // Liste bei jedem ON_RESUME neu laden.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { reload.intValue++ }

    // Holds the file whose rename dialog is open, or null for none. The dialog is prefilled with
    // the name minus ".pdf", so "Scan 1.pdf" becomes "Scan 1". It is cleared before runAction, so
    // the dialog closes at once while the rename runs on IO.
    val renaming = remember { mutableStateOf<SavedPdf?>(null) }
    // Holds the file awaiting delete confirmation. Null means no dialog is shown.
    val deleting = remember { mutableStateOf<SavedPdf?>(null) }

    // ── Aktionen ───────────────────────────────────────────────────────────

    /** Führt eine Aktion im IO-Dispatcher aus, meldet Fehler und lädt danach die Liste neu. */
    fun runAction(action: () -> Unit) {
        scope.launch {
            // runCatching catches any exception the action throws on IO. Its message is shown, or
            // the generic error string if the message is null.
            withContext(Dispatchers.IO) { runCatching(action) }.onFailure {
                showError(it.message ?: context.getString(R.string.error_generic))
            }
            // The counter goes up after success and after failure alike, so the list always shows
            // the files as they are after the attempt.
            reload.intValue++
        }
    }

    // ── Oberfläche ─────────────────────────────────────────────────────────

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        val list = files.value
        Column(
            Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { BackIcon() }
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.saved_pdfs), style = MaterialTheme.typography.titleLarge)
                    // While the list is still loading, the subtitle shows only the folder path.
                    // With three files it reads the path, then " · ", then the file_count plural
                    // for 3.
                    val meta = list?.let {
                        " · " + pluralStringResource(R.plurals.file_count, it.size, it.size)
                    }.orEmpty()
                    Text(
                        text = "Download/ScanToPDF" + meta,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            when {
                // The first load is still running, or no load has finished yet.
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                list.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.files_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 4.dp),
                ) {
                    // Keys must be unique within the list. Keying by URI string lets each row keep
                    // its preview and menu state across reloads. Open and open-with failures are
                    // caught and reported as no_pdf_viewer; share is called without a catch.
                    items(list, key = { it.uri.toString() }) { pdf ->
                        PdfRow(
                            pdf,
                            onOpen = {
                                runCatching { PdfLibrary.open(context, pdf) }
                                    .onFailure { showError(context.getString(R.string.no_pdf_viewer)) }
                            },
                            onOpenWith = {
                                runCatching { PdfLibrary.openWithChooser(context, pdf) }
                                    .onFailure { showError(context.getString(R.string.no_pdf_viewer)) }
                            },
                            onShare = { PdfLibrary.share(context, pdf) },
                            onRename = { renaming.value = pdf },
                            onDelete = { deleting.value = pdf },
                        )
                    }
                }
            }
        }
    }

    // ── Dialoge ────────────────────────────────────────────────────────────

    renaming.value?.let { pdf ->
        FileNameDialog(
            title = stringResource(R.string.rename),
            initialName = pdf.name.removeSuffix(".pdf"),
            confirmLabel = stringResource(R.string.rename),
            onDismiss = { renaming.value = null },
            onConfirm = { newName ->
                renaming.value = null
                runAction { PdfLibrary.rename(context, pdf, newName) }
            },
        )
    }

    // Clearing deleting before runAction hides the confirmation at once. The delete then runs on
    // IO and the list reloads afterwards.
    deleting.value?.let { pdf ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text(stringResource(R.string.delete_pdf_title)) },
            text = { Text(stringResource(R.string.delete_pdf_text, pdf.name)) },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    runAction { PdfLibrary.delete(context, pdf) }
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

// ── Einzelzeile ────────────────────────────────────────────────────────────

@Composable
internal fun PdfRow(
    pdf: SavedPdf,
    onOpen: () -> Unit,
    onOpenWith: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The thumbnail width in pixels for the current density. At density 2.75, 56dp rounds to 154
    // px.
    val thumbWidthPx = with(density) { 56.dp.roundToPx() }

    // Vorschau-Thumbnail und Seitenzahl im Hintergrund laden; null = wird noch
    // erzeugt. Neu geladen wird nur bei geänderter Datei (URI oder Änderungszeit).
    val preview = produceState<Pair<ImageBitmap, Int>?>(
        initialValue = null,
        key1 = pdf.uri,
        key2 = pdf.modified,
    ) {
        // Delivers the thumbnail bitmap together with the page count. Because the keys are the URI
        // and the modification time, a file rewritten in place gets a new preview. Otherwise the
        // result survives recomposition.
        value = withContext(Dispatchers.IO) { PdfPreviewLoader(context, pdf, thumbWidthPx)() }
    }

    // Each row has its own menu state, so opening one row's menu does not affect the others.
    val menuOpen = remember { mutableStateOf(false) }
    val locale = LocalConfiguration.current.locales[0]
    // Builds the formatter only when the locale changes, not on every recomposition.
    val dateFormat = remember(
        locale,
    ) {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)
    }

    // A tap anywhere on the row, apart from the menu button, opens the PDF.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Vorschau-Miniatur (einheitlich 56×72, Hochformat) oder Platzhalter.
        Box(
            Modifier
                .size(width = 56.dp, height = 72.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            val thumb = preview.value
            // The "PDF" placeholder shows whenever preview is null, including while the thumbnail
            // is still being produced.
            if (thumb != null) {
                Image(
                    bitmap = thumb.first,
                    contentDescription = null, // rein dekorativ, Infos stehen im Text
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Text(
                    "PDF",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Column(
            Modifier.weight(1f).padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                pdf.name,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The page count is only known once the preview has loaded. Until then it is null and
            // listOfNotNull drops it, so "date · 2.1 MB" later becomes "date · 3 pages · 2.1 MB".
            val pages = preview.value?.second?.let {
                pluralStringResource(R.plurals.page_count, it, it)
            }
            // modified is treated as epoch milliseconds and shown in the device's current time
            // zone.
            val date = Instant.ofEpochMilli(pdf.modified).atZone(ZoneId.systemDefault()).format(dateFormat)
            // formatShortFileSize turns the byte count into a short, locale-aware size string.
            Text(
                text = listOfNotNull(date, pages, Formatter.formatShortFileSize(context, pdf.size))
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The Box anchors the dropdown menu to the overflow button's position.
        Box {
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(
                    painter = painterResource(R.drawable.ic_more_vert),
                    contentDescription = stringResource(R.string.actions_for, pdf.name),
                )
            }
            // Every item closes the menu before it calls its callback, so a callback that opens a
            // dialog or another app does not leave the menu showing.
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.open_with)) }, onClick = {
                    menuOpen.value = false
                    onOpenWith()
                })
                DropdownMenuItem(text = { Text(stringResource(R.string.share)) }, onClick = {
                    menuOpen.value = false
                    onShare()
                })
                DropdownMenuItem(text = { Text(stringResource(R.string.rename)) }, onClick = {
                    menuOpen.value = false
                    onRename()
                })
                DropdownMenuItem(text = { Text(stringResource(R.string.delete)) }, onClick = {
                    menuOpen.value = false
                    onDelete()
                })
            }
        }
    }
}
