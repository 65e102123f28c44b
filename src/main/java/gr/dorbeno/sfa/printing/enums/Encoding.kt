/*
 * Lists the printer character encodings, each with a numeric id, and resolves a configured name to
 * one of them.
 */
package gr.dorbeno.sfa.printing.enums

enum class Encoding(val id: Int) {
    Cp1253(0),
    Cp737(1),
    Epson737(2),
    Epson1253(3),
    Seiko737(4),
    Intermec6820(5),
    CPCL(6),
    Bixolon(7);

    companion object {

        @JvmStatic
        fun parse(text: String?): Encoding? {
            // Lowercasing makes the match case-insensitive, so "CP1253" gives Cp1253; null text or
            // an unknown name returns null instead of throwing.
            return when (text?.lowercase()) {
                "cp1253" -> Cp1253
                "cp737" -> Cp737
                "epson737" -> Epson737
                "epson1253" -> Epson1253
                "seiko737" -> Seiko737
                "intermec6820" -> Intermec6820
                "cpcl" -> CPCL
                "bixolon" -> Bixolon
                else -> null
            }
        }
    }
}
