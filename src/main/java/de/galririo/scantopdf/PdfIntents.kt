/*
 * Builds the intents that open, open with and share a saved PDF, and starts them for the main
 * screen's banner and the saved PDFs' rows, reporting through showError when no app takes them.
 * PdfLibrary starts the same intents.
 */
package de.galririo.scantopdf

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** ACTION_VIEW of [uri] as a PDF, readable by the app that takes it. */
internal fun viewPdfIntent(uri: Uri): Intent =
    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

/** The view intent in a chooser (open_with_menu). */
internal fun openPdfWithIntent(context: Context, uri: Uri): Intent =
    Intent.createChooser(viewPdfIntent(uri), context.getString(R.string.open_with_menu))

/** ACTION_SEND of [uri] as EXTRA_STREAM in a chooser (share_pdf). */
internal fun sharePdfIntent(context: Context, uri: Uri, name: String): Intent = Intent.createChooser(
    Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    context.getString(R.string.share_pdf),
)

/** Opens [uri] in a PDF viewer, or reports err_no_pdf_app. */
fun openPdf(context: Context, uri: Uri, showError: (String) -> Unit) =
    startOrReport(context, viewPdfIntent(uri), R.string.err_no_pdf_app, showError)

/** Offers the apps that open [uri], or reports err_no_pdf_app. */
fun openPdfWith(context: Context, uri: Uri, showError: (String) -> Unit) =
    startOrReport(context, openPdfWithIntent(context, uri), R.string.err_no_pdf_app, showError)

/** Shares [uri] named [name], or reports err_no_share_app. */
fun sharePdf(context: Context, uri: Uri, name: String, showError: (String) -> Unit) =
    startOrReport(context, sharePdfIntent(context, uri, name), R.string.err_no_share_app, showError)

private fun startOrReport(context: Context, intent: Intent, error: Int, showError: (String) -> Unit) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        showError(context.getString(error))
    }
}
