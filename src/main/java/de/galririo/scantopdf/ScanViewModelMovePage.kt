/*
 * Forwards a (from, to) reorder request to the view model's movePage.
 */
package de.galririo.scantopdf

class ScanViewModelMovePage(
    private val viewModel: ScanViewModel
) : (Int, Int) -> Unit {


    override fun invoke(from: Int, to: Int) {
        viewModel.movePage(from, to)
    }
}
