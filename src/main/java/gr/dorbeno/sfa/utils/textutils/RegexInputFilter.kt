/*
 * Accepts an edit only when the whole text it would produce matches the pattern, compiled without
 * its leading "regex:" prefix.
 */
package gr.dorbeno.sfa.utils.textutils

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

class RegexInputFilter(regex: String) : InputFilter {
    private val pattern = Pattern.compile(regex.removePrefix("regex:"))

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int,
                        dend: Int): CharSequence? {
        // Joins the text before the replaced range, the new characters and the text after it.
        val resultingText = StringBuilder().append(dest?.subSequence(0, dstart)).append(source?.subSequence(start, end).toString()).append(dest?.let { it.subSequence(dend, it.length) }).toString()
        return if (pattern.matcher(resultingText).matches()) null else ""
    }
}
