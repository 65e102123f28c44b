/*
 * Extensions that turn dp values into rounded pixel counts, and nullable strings into numbers by
 * plain parsing or through Evaluator.
 */
package gr.dorbeno.sfa.utils

import android.content.res.Resources
import android.util.TypedValue

import kotlin.math.roundToInt

fun Float.toPx(): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).roundToInt()

fun String?.toFloat(): Float? = this?.toFloatOrNull()

fun String?.eval(): Double? = this?.let { Evaluator(this).parse() }
