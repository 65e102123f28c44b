/*
 * Builds a screen-size message on call, showing the square root of the sum of both values.
 */
package gr.dorbeno.sfa.activities.pdfsignature

import kotlin.math.sqrt

internal class PdfSignDialogScreenInInchesClosure(private val x: Double, private val y: Double) : () -> String { override fun invoke() = "Screen size inches = ${sqrt(x + y)}" }
