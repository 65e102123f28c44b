/*
 * Maps line-ending names, matched case-insensitively, to constants with numeric ids; parse returns
 * null for null or unrecognized text.
 */
package gr.dorbeno.sfa.data.repos.entities

enum class NewLine(val id: Int) {
    Default(0), CRLF(1), CR(2), LF(3);

    companion object {
        @JvmStatic
        fun parse(text: String?): NewLine? {
            return when (text?.lowercase()) {
                "default" -> Default
                "crlf" -> CRLF
                "cr" -> CR
                "lf" -> LF
                else -> null
            }
        }

    }
}
