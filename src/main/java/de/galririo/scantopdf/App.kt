/*
 * The main screen: scans pages in through the document scanner, shows them numbered in a grid that
 * reorders by long-press and drag, saves them as a searchable PDF and switches to the saved PDFs.
 * It also holds the pieces that both screens use: the file name dialog, the page thumbnail and the
 * back icon.
 */
package de.galririo.scantopdf

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.calvin.reorderable.rememberReorderableLazyGridState

/** The app's content: the main screen, or the saved PDFs. */
@Composable
fun App() {
    MaterialTheme {
        // rememberSaveable keeps the chosen screen across configuration changes and recreation of
        // the activity, unlike the plain remember state inside MainScreen.
        var showFiles by rememberSaveable { mutableStateOf(false) }
        // Only one screen is composed at a time, so switching away drops everything MainScreen
        // keeps in remember, such as the saved banner and open dialogs, and cancels coroutines
        // started in its scope.
        if (showFiles) FilesScreen(onBack = { showFiles = false }) else MainScreen(onShowFiles = { showFiles = true })
    }
}

/**
 * TopAppBar belongs to the experimental Material 3 API, so the opt-in is needed to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(onShowFiles: () -> Unit) {
    // The scan button casts this context to Activity, so MainScreen must be composed with an
    // Activity as its local context.
    val context = LocalContext.current
    // viewModel() returns the ScanViewModel held by the nearest ViewModelStoreOwner, so pages,
    // busy and status outlive recomposition, configuration changes and a visit to the saved PDFs.
    val vm: ScanViewModel = viewModel()
    // This scope is cancelled when MainScreen leaves composition, and the imports and the export
    // run in it.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // openPdf takes a plain (String) -> Unit and is called from a click handler that is not a
    // coroutine, so this wraps the suspending snackbar call in a launch.
    val showError: (String) -> Unit = { msg -> scope.launch { showSnackbarMessage(snackbar, msg) } }
    // An empty name means no banner. Apart from Done, which clears the name, only exportPdfAndShow
    // receives these two state objects and can fill them. Plain remember means a rotation loses
    // the banner.
    val savedName = remember { mutableStateOf("") }
    val savedUri = remember { mutableStateOf(Uri.EMPTY) }
    var naming by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf(false) }
    // The client is made once per composition and asks only for JPEG results, so each scanned page
    // comes back as an image Uri.
    val scanner = remember {
        GmsDocumentScanning.getClient(
            GmsDocumentScannerOptions.Builder().setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG).build(),
        )
    }
    // The launcher has to be registered during composition, before any click can launch it. pages
    // is null when the result carries no scanner data.
    val scanned = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val pages = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pages
        // A cancelled scan, or one without pages, falls through silently: nothing is added and
        // nothing is reported.
        if (result.resultCode == Activity.RESULT_OK && pages != null) {
            // The page Uris go to addPagesAndReport in the scanner's order. It runs in a coroutine
            // because it suspends.
            scope.launch { addPagesAndReport(vm, pages.map { it.imageUri }, snackbar, context) }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = onShowFiles, enabled = !vm.busy) {
                        // The button around this icon is disabled while busy. Leaving for the
                        // saved PDFs would take MainScreen out of composition and cancel its
                        // running job.
                        Icon(painterResource(R.drawable.ic_folder), stringResource(R.string.saved_pdfs))
                    }
                    IconButton(onClick = { info = true }) { Icon(Icons.Outlined.Info, stringResource(R.string.info)) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // getStartScanIntent completes asynchronously. On success its IntentSender goes
                // through the launcher above. On failure the exception goes to
                // showScannerUnavailable instead of the scanner opening.
                Button(
                    onClick = {
                        scanner.getStartScanIntent(context as Activity)
                            .addOnSuccessListener { scanned.launch(IntentSenderRequest.Builder(it).build()) }
                            .addOnFailureListener { scope.launch { showScannerUnavailable(snackbar, context, it) } }
                    },
                    enabled = !vm.busy,
                ) { Text(stringResource(if (vm.pages.isEmpty()) R.string.scan else R.string.add_pages)) }
                // The save button exists only when at least one page is present, so the naming
                // dialog is never opened for an empty list. Its label carries the count, for
                // example "Save PDF (2)".
                if (vm.pages.isNotEmpty()) {
                    Button(onClick = { naming = true }, enabled = !vm.busy) {
                        Text(stringResource(R.string.save_pdf_count, vm.pages.size))
                    }
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 8.dp), Arrangement.spacedBy(8.dp)) {
            // status is optional, so the spinner may appear without text.
            if (vm.busy) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator()
                    vm.status?.let { Text(it) }
                }
            }
            // The banner stays until Done clears the name or the next export replaces it.
            if (savedName.value.isNotEmpty()) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(stringResource(R.string.pdf_saved), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.saved_in, savedName.value))
                        Row {
                            // Open reads savedUri at click time. When no viewer is installed, the
                            // error arrives as a snackbar through showError.
                            TextButton(onClick = { openPdf(context, savedUri.value, showError) }) { Text(stringResource(R.string.open)) }
                            // Only the name is cleared. The old Uri stays in savedUri but is
                            // unused while the banner is hidden.
                            TextButton(onClick = { savedName.value = "" }) { Text(stringResource(R.string.done)) }
                        }
                    }
                }
            }
            // The empty hint and the grid exclude each other, and the reorder hint appears only
            // together with the grid.
            if (vm.pages.isEmpty()) {
                Text(stringResource(R.string.no_pages), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.no_pages_hint))
            } else {
                Text(stringResource(R.string.reorder_hint))
                PageGrid(vm)
            }
        }
    }
    if (naming) {
        // Because remember sits inside the if, the default name is recomputed each time the dialog
        // opens and stays fixed while it is open. The pattern separates the time fields with
        // dashes.
        val defaultName = remember { "Scan " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")) }
        FileNameDialog(stringResource(R.string.save_pdf), defaultName, stringResource(R.string.save), { naming = false }) { name ->
            naming = false
            // busy is set synchronously, before the coroutine starts, so the buttons are disabled
            // in the very next frame and no second save or scan can begin meanwhile.
            vm.busy = true
            // exportPdfAndShow receives the banner's two state objects so that it can fill them
            // when it finishes.
            scope.launch { exportPdfAndShow(vm, context, name, snackbar, savedName, savedUri) }
        }
    }
    if (info) {
        AlertDialog(
            onDismissRequest = { info = false },
            confirmButton = { TextButton(onClick = { info = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.info)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three info paragraphs are shown in this fixed order, followed by the
                    // version and website lines.
                    listOf(R.string.info_intro, R.string.info_usage, R.string.info_mlkit).forEach { Text(stringResource(it)) }
                    Text(stringResource(R.string.info_version, BuildConfig.VERSION_NAME))
                    Text(stringResource(R.string.info_website))
                }
            },
        )
    }
}

/** The pages in a grid that reorders by long-press and drag; the order is saved on drop. */
@Composable
private fun PageGrid(vm: ScanViewModel) {
    // One LazyGridState is shared by the grid and the reorder state, so drag positions are matched
    // against the items the grid really lays out.
    val gridState = rememberLazyGridState()
    // The grid holds exactly one item per page and nothing else, so the item indices handed to
    // movePage are page indices. For example, dropping the first page on the second calls
    // movePage(0, 1).
    val movePage = ScanViewModelMovePage(vm)
    val reorderState = rememberReorderableLazyGridState(gridState) { from, to -> movePage(from.index, to.index) }
    // The cell content is rebuilt on each recomposition of PageGrid from the current pages list.
    val cell = PageGridItemContent(vm.pages, reorderState, ScanViewModelRemovePage(vm), LocalHapticFeedback.current, ScanViewModelSaveOrder(vm))
    // Adaptive fits as many columns of at least 120 dp as the width allows, counting the 8 dp
    // gaps. With 344 dp available, (344 + 8) / (120 + 8) gives 2 columns of 168 dp each.
    LazyVerticalGrid(
        GridCells.Adaptive(120.dp),
        state = gridState,
        contentPadding = PaddingValues(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key lambda given to ItemsIndexedKey yields each file's name. Lazy grid keys must be
        // unique, so two pages with the same file name cannot be listed. Stable keys keep each
        // item's state tied to its file while it moves.
        items(vm.pages.size, ItemsIndexedKey({ _, file -> file.name }, vm.pages), contentType = ItemsIndexedContentType(vm.pages)) {
            // The lambda passes its item scope and index to the cell content.
            cell(this, it)
        }
    }
}

/** Page [index] (1-based) of [file], loaded off the main thread, with a remove button. */
@Composable
fun PageThumb(index: Int, file: File, onDelete: () -> Unit, modifier: Modifier = Modifier) {
    // produceState restarts whenever file changes. Until the IO-thread load finishes, and when it
    // yields null, the box shows only its background colour.
    val bitmap by produceState<ImageBitmap?>(null, file) { value = withContext(Dispatchers.IO) { PageBitmapLoader(file).load() } }
    // An aspect ratio of 0.75 makes each thumbnail portrait: a 120 dp wide cell is 160 dp tall.
    Box(modifier.aspectRatio(0.75f).background(MaterialTheme.colorScheme.surfaceVariant)) {
        bitmap?.let { Image(it, null, Modifier.fillMaxSize()) }
        Text(
            stringResource(R.string.page_n, index),
            Modifier.align(Alignment.BottomStart).background(MaterialTheme.colorScheme.surface).padding(4.dp),
        )
        // The remove button sits above the image and the page label, in the top-right corner.
        IconButton(onClick = onDelete, Modifier.align(Alignment.TopEnd)) { Icon(Icons.Filled.Close, stringResource(R.string.remove_page)) }
    }
}

/** A dialog with one file name field; confirm hands on the trimmed name and needs one. */
@Composable
fun FileNameDialog(title: String, initialName: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The initial name is read only once. A later change to initialName does not reset the field
    // while the dialog stays composed.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.file_name)) }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The back arrow. */
@Composable
fun BackIcon() = Icon(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.back))
