/*
 * Adapts a per-item key function to an index-based one by looking up the item first.
 */
package de.galririo.scantopdf

internal class ItemKeyFn(
    private val key: (SavedPdf) -> Any,
    private val items: List<SavedPdf>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
