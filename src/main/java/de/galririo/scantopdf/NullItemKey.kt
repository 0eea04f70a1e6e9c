/*
 * A function object that returns null for any item given.
 */
package de.galririo.scantopdf

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
