/*
 * Turns an (index, file) key function into one taking only the index.
 */
package de.galririo.scantopdf

import java.io.File

class ItemsIndexedKey(
    private val key: (Int, File) -> Any,
    private val items: List<File>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
