/*
 * Lists eight text encodings, each with a numeric id, and parses encoding names from text without
 * regard to case.
 */
package gr.dorbeno.sfa.data.repos.entities

/**
 * The ids run from 0 to 7 in declaration order.
 */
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
        @JvmStatic // so that we can use this in Java code without writing Encoding.Companion.parse(..)
        fun parse(text: String?): Encoding? {
            // Lowercasing makes "CP1253" and "cp1253" both yield Cp1253; null or unrecognised text
            // returns null.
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
