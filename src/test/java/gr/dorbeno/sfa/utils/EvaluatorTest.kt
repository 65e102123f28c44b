/*
 * Checks the eval extension: precedence and parentheses give 14 and 20, unary minus gives -6,
 * doubles compare within 1e-9, a null receiver returns null, and input left after a complete
 * expression throws.
 */
package gr.dorbeno.sfa.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The expression evaluator that formula fields and calculated values go through. */
@RunWith(RobolectricTestRunner::class)
class EvaluatorTest {

    @Test
    fun evaluatesWithPrecedenceAndParentheses() {
        assertEquals(14.0, "2 + 3 * 4".eval()!!, 1e-9)
        assertEquals(20.0, "(2 + 3) * 4".eval()!!, 1e-9)
        assertEquals(-6.0, "-2 * 3".eval()!!, 1e-9)
        assertNull(null.eval())
    }

    @Test(expected = RuntimeException::class)
    fun rejectsInputLeftAfterTheExpression() {
        "2 3".eval()
    }
}
