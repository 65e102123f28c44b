package gr.dorbeno.sfa.data.xml

import java.util.regex.Pattern

// Builds the pattern for column placeholders of the form [[name]]
internal object XMLLoaderColRegexClosure2 : () -> Pattern {
    /**
     * Names cannot hold whitespace or brackets, so "[[a b]]" and nested brackets do not match.
     */
    override fun invoke(): Pattern = Pattern.compile("\\[\\[[^\\s\\]\\[]*]]")
}
