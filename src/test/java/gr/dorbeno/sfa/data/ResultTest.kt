/*
 * Checks both ways a Result is made: `failure(...)` and `tryCatch { }`. On a failure,
 * `getOrThrow()` rethrows the very same exception, and `getOrThrow(message)` throws one carrying
 * that message with the original as its cause. `hasError`, `getOrNull`, `getOrDefault` and
 * `errorMessage` report the failure without throwing.
 */
package gr.dorbeno.sfa.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The result wrapper that repositories hand their work back in. */
@RunWith(RobolectricTestRunner::class)
class ResultTest {

    @Test
    fun failureThrowsItsErrorAndHidesTheValue() {
        val error = IllegalStateException("no connection")
        val result = Result.failure<String>(error)

        try {
            result.getOrThrow()
            // Reached only if `getOrThrow` returned instead of throwing.
            fail("getOrThrow returned on a failure")
        } catch (e: IllegalStateException) {
            assertSame(error, e)
        }
        try {
            result.getOrThrow("Sync failed")
            fail("getOrThrow(message) returned on a failure")
        } catch (e: Exception) {
            assertEquals("Sync failed", e.message)
            // The original error is kept as the cause, not replaced.
            assertSame(error, e.cause)
        }
        assertTrue(result.hasError)
        assertNull(result.getOrNull())
        assertEquals("fallback", result.getOrDefault("fallback"))
    }

    @Test
    fun tryCatchTurnsAThrowIntoAFailure() {
        val result = Result.tryCatch<Int> { throw IllegalArgumentException("bad number") }

        assertTrue(result.hasError)
        assertEquals("bad number", result.errorMessage)
        // The success path hands the block's value back unchanged.
        assertEquals(7, Result.tryCatch { 7 }.getOrThrow())
    }
}
