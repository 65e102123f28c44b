/*
 * Converts between dp and pixels, formats byte counts and scaled integers as text, and coerces
 * loosely typed values into Double, Int, Float or BigDecimal. The coercion functions share one
 * pattern: a type check picks the conversion, and any exception, such as an unparsable string,
 * becomes zero or a caller default instead of propagating. The BigDecimal helpers fix the scale
 * with setScale. Where no rounding mode is given, a value that needs rounding throws
 * ArithmeticException.
 */
package gr.dorbeno.sfa.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

//float
fun Float.toPx(): Int {
    // Uses the system display metrics rather than a Context, and rounds to the nearest pixel.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics).roundToInt()
}

/**
 * Treats the receiver as dp and returns pixels from the context's metrics, truncated rather than
 * rounded, so 1.5 px becomes 1.
 */
fun Int.toDP(context : Context) : Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        context.resources.displayMetrics
    ).toInt()


}

fun Long.bytesToFullText(): String {

    val df: NumberFormat = DecimalFormat("##.#")

    if (this < 1024)
        return df.format(this) + " B"


    if (this < 1024 * 1024)
        // Long division drops the remainder before formatting, so 1536 gives "1 KB", while the MB
        // branch divides by 1024.0 and keeps one decimal, so 1572864 gives "1.5 MB".
        return df.format(this / 1024) + " KB"

    return df.format(this / 1024 / 1024.0) + " MB"

}

fun Any?.doubleFromObject(): Double {
    try {
        return when {
            this == null -> 0.0
            this is Float -> this.toDouble()
            this is Int -> this.toDouble()
            // A string that is not a number throws and lands in the catch, giving 0.0.
            this is String -> this.toDouble()
            this is Double -> this
            this is BigDecimal -> this.toDouble()
            this is Number -> this.toDouble()
            else -> NumberFormat.getNumberInstance(Locale.ENGLISH).format(this).toDouble()
        }
    } catch (e: Exception) {

    }
    return 0.0
}


fun Any?.intFromObject(): Int {
    try {
        return when {
            this == null -> 0
            this is Float -> this.toInt()
            this is Int -> this
            // "12.5" is not an integer literal, so it throws and yields 0.
            this is String -> this.toInt()
            // Doubles truncate toward zero, so 2.9 gives 2.
            this is Double -> this.toInt()
            this is BigDecimal -> this.toInt()
            this is Number -> this.toInt()
            else -> NumberFormat.getNumberInstance(Locale.ENGLISH).format(this).toInt()
        }
    } catch (e: Exception) {

    }
    return 0
}

fun Any?.floatFromObject() =
    try {
        when {
            this == null -> 0f
            this is Float -> this
            this is Int -> this.toFloat()
            this is String -> this.toFloat() ?: 0f
            this is Double -> this.toFloat()
            this is BigDecimal -> this.toFloat()
            this is Number -> this.toFloat()
            else -> NumberFormat.getNumberInstance(Locale.ENGLISH).format(this).toFloat()
        }
    } catch (e: Exception) {
        0f
    }



//BigDecimal


fun Any?.bigDecimalFromObject(numberOfDecimals:Int): BigDecimal {
    // Float, Int and other Number values go through BigDecimal.valueOf on the double's shortest
    // text, but a Double uses its exact binary value. Either way, half-up rounding to
    // numberOfDecimals follows, so 0.125 with 2 decimals gives 0.13. Unknown types and parse
    // failures give ZERO.
    return try {
        when {
            this == null -> BigDecimal.ZERO
            this is Float -> BigDecimal.valueOf(this.toDouble()).setScale(numberOfDecimals,BigDecimal.ROUND_HALF_UP)

            this is Int -> BigDecimal.valueOf(this.toDouble()).setScale(numberOfDecimals,BigDecimal.ROUND_HALF_UP)
            this is String -> BigDecimal(this).setScale(numberOfDecimals,BigDecimal.ROUND_HALF_UP)

            this is Double -> BigDecimal(this).setScale(numberOfDecimals,BigDecimal.ROUND_HALF_UP)


            this is BigDecimal -> this.setScale(numberOfDecimals,BigDecimal.ROUND_HALF_UP)
            this is Number -> BigDecimal.valueOf(this.toDouble()).setScale(numberOfDecimals,BigDecimal.ROUND_HALF_UP)

            else -> BigDecimal.ZERO
        }
    } catch (e: Exception) {
        BigDecimal.ZERO
    }
}



fun String?.toBD(def: BigDecimal = BigDecimal.ZERO): BigDecimal {
    // A null receiver, or text like "1,5" that BigDecimal cannot parse, returns def unchanged.
    var res = def
    try {
        if (this != null) {
            res = BigDecimal(this)
        }
    } catch (exception: Exception) {
    }

    return res
}


fun Int.toDecimalString(decimals : Int = 2, separator: Char = '.'): String {
    val digits = decimals.coerceAtLeast(0)
    if (digits == 0) return this.toString()
    val mult = 10.0.pow(decimals.toDouble()).toInt()
    // The sign goes in front of the digits of the absolute value, so -12345 gives "-123.45".
    val sign = if (this < 0) "-" else ""
    // The remainder is left-padded to the digit count, so 5 with two decimals gives "0.05".
    return sign + (abs(this) / mult).toString() + separator + (abs(this) % mult).toString().padStart(digits, '0')
}

fun String.toBigDecimalOrNull(decimals: Int, roundingMode: RoundingMode? = RoundingMode.HALF_UP): BigDecimal? {
    if (roundingMode!=null) {
        // Unparsable text gives null before any scaling.
        return (this.toBigDecimalOrNull()?.setScale(decimals, roundingMode))
    }else{
        // Without a rounding mode, setScale throws ArithmeticException when digits would be lost,
        // for example "1.234" at two decimals.
        return this.toBigDecimalOrNull()?.setScale(decimals)
    }
}

inline fun <T> Iterable<T>.sumByBigDecimal(decimals : Int? = null, roundingMode: RoundingMode? = null, selector: (T) -> BigDecimal): BigDecimal {
    var sum: BigDecimal = BigDecimal.ZERO
    for (element in this) {
        sum = sum.add(selector(element))
    }
    // An empty iterable sums to ZERO. A rounding mode is ignored unless decimals is also set, and
    // decimals alone uses exact setScale, which throws if the sum needs rounding.
    return if(decimals!= null && roundingMode!= null)
        sum.setScale(decimals,roundingMode)
    else if (decimals != null)
        sum.setScale(decimals)
    else
        sum
}
