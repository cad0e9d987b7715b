/*
 * Checks LazyValue and the util Pair and Unit by what they show: their toString text, whether a
 * failed initializer runs again, and that util.Unit is not kotlin.Unit.
 */
package net.dorvodor.mcs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import util.LazyValue

/** Job 17: the util classes work as their comments say. */
class UtilTest {
    @Test
    fun lazyValueRunsOnceAndRetriesAfterThrow() {
        var calls = 0
        // The first call throws and the second returns "v2". So calls ends at 2 only if the
        // failure is not kept and the success is.
        val lazy = LazyValue { if (++calls == 1) throw IllegalStateException() else "v$calls" }
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        assertThrows(IllegalStateException::class.java) { lazy.value }
        assertFalse(lazy.isInitialized())
        assertEquals("v2", lazy.value)
        assertEquals("v2", lazy.value)
        assertTrue(lazy.isInitialized())
        assertEquals(2, calls)
    }

    @Test
    fun pairAndUnitPrint() {
        assertEquals("(1, 2)", util.Pair(1, 2).toString())
        assertEquals("kotlin.Unit", util.Unit.toString())
        assertNotEquals(kotlin.Unit, util.Unit)
    }
}
