/*
 * Wraps the view model's removePage as a callback taking the file.
 */
package de.galririo.scantopdf

import java.io.File

class ScanViewModelRemovePage(
    private val viewModel: ScanViewModel
) : (File) -> Unit {
    override fun invoke(file: File) {
        viewModel.removePage(file)
    }
}
