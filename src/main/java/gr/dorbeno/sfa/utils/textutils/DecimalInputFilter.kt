/*
 * Limits typed text to at most `decimals` digits after a single '.' or ',' separator; an empty
 * string rejects the edit and null accepts it.
 */
package gr.dorbeno.sfa.utils.textutils

import android.text.InputFilter
import android.text.Spanned
import gr.dorbeno.sfa.utils.log.LogCat

class DecimalInputFilter(
        private val decimals: Int
) : InputFilter {
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        LogCat.log { "$source $start, $end  ,$dest $dstart $dend" }
        val containsDecimal = source == "." || source == ","
        val destLength = dest?.length ?: 0
        // Position of the first decimal separator already in the text, -1 if none
        val separatorIndex = dest?.toString()?.indexOfFirst { c -> c == ',' || c == '.' } ?: -1
        return if (separatorIndex >= 0) {
            when {
                containsDecimal -> ""
                dend <= separatorIndex -> null
                // Rejects input after the separator once the fraction is full: with decimals 2 and
                // dest "1.25", 4 - 1 = 3 > 2.
                destLength - separatorIndex > decimals -> ""
                else -> null
            }
        } else if (decimals == 0 && containsDecimal) "" else null
    }
}
