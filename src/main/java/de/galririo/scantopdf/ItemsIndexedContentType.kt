/*
 * Content type callback for a grid of files that yields null at every index.
 */
package de.galririo.scantopdf

import java.io.File

class ItemsIndexedContentType(
    private val items: List<File>
) : (Int) -> Any? {
    // No content type is set; the item is only looked up.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
