/*
 * Lists the line-ending choices with numeric ids; parse matches names case-insensitively, so
 * "CRLF" gives CRLF, and null or unknown text gives null.
 */
package gr.dorbeno.sfa.printing.enums

enum class NewLine(val id: Int) {
    Default(0), CRLF(1), CR(2), LF(3);

    companion object {

        @JvmStatic
        fun parse(text: String?): NewLine? {
            return when (text?.lowercase())
            {
                "default" -> Default
                "crlf" -> CRLF
                "cr" -> CR
                "lf" -> LF
                else -> null
            }
        }
    }

}
