/*
 * Lets the view model's saveOrder be passed as a plain callback.
 */
package de.galririo.scantopdf

class ScanViewModelSaveOrder(
    private val viewModel: ScanViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.saveOrder()
    }
}
