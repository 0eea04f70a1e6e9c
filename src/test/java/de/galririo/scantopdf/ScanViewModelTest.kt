/*
 * Tests the rules that ScanViewModel keeps the pages by: the saved order and movePage's bounds.
 */
package de.galririo.scantopdf

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanViewModelTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Creates empty files under cacheDir/pages, making the folder first; only the names matter to
     * the order.
     */
    private fun pages(vararg names: String) = names.forEach { File(app.cacheDir, "pages/$it").apply { parentFile!!.mkdirs() }.writeText("") }

    @Test
    fun loadPagesPutsTheSavedOrderFirstThenTheRestByName() {
        pages("a.jpg", "b.jpg", "c.jpg", "notes.txt")
        // b.jpg exists but gone.jpg does not; the expected list drops the missing name, leaves out
        // notes.txt and order.txt, and puts a.jpg and c.jpg after b.jpg by name.
        File(app.cacheDir, "pages/order.txt").writeText("b.jpg\ngone.jpg")
        assertEquals(listOf("b.jpg", "a.jpg", "c.jpg"), ScanViewModel(app).pages.map { it.name })
    }

    @Test
    fun movePageLeavesThePagesWhenAnIndexIsOutside() {
        pages("a.jpg", "b.jpg")
        val vm = ScanViewModel(app)
        // With two pages, 2 is one past the last index and -1 is before the first, so neither call
        // may change the order.
        vm.movePage(0, 2)
        vm.movePage(-1, 0)
        assertEquals(listOf("a.jpg", "b.jpg"), vm.pages.map { it.name })
    }
}
