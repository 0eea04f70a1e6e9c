/*
 * Adapts a per-item content-type function to an index-based one; the result may be null.
 */
package de.galririo.scantopdf

internal class ItemContentTypeFn(
    private val contentType: (SavedPdf) -> Any?,
    private val items: List<SavedPdf>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
