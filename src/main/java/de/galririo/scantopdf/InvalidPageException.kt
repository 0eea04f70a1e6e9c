package de.galririo.scantopdf

import java.io.IOException

/**
 * Thrown when page [pageNumber] cannot be read as an image.
 */
class InvalidPageException(val pageNumber: Int) : IOException("Page $pageNumber is not a valid image")
