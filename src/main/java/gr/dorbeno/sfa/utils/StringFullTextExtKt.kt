/*
 * Spells a decimal number string out in upper-case Greek words, inflected for a grammatical
 * gender. fullText splits the value into a whole part and a two-digit fraction. intToText cuts a
 * part into seven three-digit groups and gets each group's scale word and required gender from
 * groupToText. groupOfThreeToText then joins hundreds, tens and units words for that gender. Text
 * that does not parse comes back unchanged.
 */
package gr.dorbeno.sfa.utils

import java.math.BigDecimal
import kotlin.math.abs

/**
 * Converts the Number String into text
 */
fun String.toFullText(gender: Gender = Gender.Neutral): String = fullText(this, gender)

/**
 * Converts numeric value e.g. "123.52" into text version "ΕΚΑΤΟΝ ΕΙΚΟΣΙ ΤΡΙΑ ΚΟΜΜΑ ΠΕΝΗΝΤΑ ΔΥΟ"
 */
fun fullText(text: String, gender: Gender = Gender.Neutral): String {
    val num = text.toBigDecimalOrNull()
    return if (num != null) {
        val integerPart = num.toLong()
        // Only two fraction digits are kept and the rest are truncated: "123.5" gives decPart 50
        // and reads ΠΕΝΗΝΤΑ, while "1.239" gives 23.
        val decPart = num.subtract(BigDecimal.valueOf(integerPart)).multiply(BigDecimal(100)).toInt()

        // A zero whole part has no sign, so the minus word is added here when only the fraction is
        // negative, as in "-0.5".
        val intText = (if (integerPart == 0L && decPart < 0) "ΜΕΙΟΝ " else "") + intToText(integerPart, false, gender)

        if (decPart == 0)
            intText
        else {
            intText + " ΚΟΜΜΑ ${intToText(decPart.toLong(), true, gender)}"
        }
    } else {
        text
    }
}

private fun intToText(number: Long, decimalPart: Boolean, gender: Gender): String {
    return if (number == 0L)
        "ΜΗΔΕΝ"
    else {
        var num = number

        var str = ""

        if (num < 0 && !decimalPart) {
            str = "ΜΕΙΟΝ"
            num = abs(num)
        }

        // Pads to 21 digits so the loop always sees seven groups of three, highest first; 2001
        // ends in groups 002 and 001.
        var longText = num.toString().padStart(21, '0').takeLast(21)

        // i names the group, from 7 for the highest down to 1 for the units, and falls in step
        // with the three digits dropped in finally, which runs even for skipped groups.
        var i = 7
        do {
            try {
                val group = longText.substring(0, 3)

                if (group != "000") {
                    val groupInfo = groupToText(i, group.toInt() == 1, gender)
                    val groupName = groupInfo.first
                    val groupText = groupOfThreeToText(group, groupInfo.second)

                    if (groupText.isNotEmpty()) {
                        // A lone one in the thousands group is said as just ΧΙΛΙΑ, with no number
                        // word before it.
                        str += if (group == "001" && i == 2)
                            " $groupName"
                        else
                            " $groupText $groupName"

                        // Group 1 has an empty scale name, which leaves extra spaces that this
                        // removes; 2001 ends as ΔΥΟ ΧΙΛΙΑΔΕΣ ΕΝΑ.
                        str = str
                            .replace("  ", " ")
                            .trim()
                            .trim()
                    }
                }
            } finally {
                longText = longText.substring(3)
                i--
            }
        } while (longText.isNotBlank())

        str
    }
}

/**
 * Exactly one takes the masculine singular scale word and more takes the neuter plural, but
 * thousands take the feminine plural (ΔΥΟ ΧΙΛΙΑΔΕΣ); group 1 keeps the caller's gender.
 */
private fun groupToText(group: Int, onlyOne: Boolean, gender: Gender): Pair<String, Gender> =
    when (group) {
        7 -> if (onlyOne) "ΠΕΝΤΑΚΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΠΕΝΤΑΚΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral

        6 -> if (onlyOne) "ΤΕΤΡΑΚΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΤΕΤΡΑΚΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral

        5 -> if (onlyOne) "ΤΡΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΤΡΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral

        4 -> if (onlyOne) "ΔΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΔΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral

        3 -> if (onlyOne) "ΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral

        2 -> if (onlyOne) "ΧΙΛΙΑ" to Gender.Male else "ΧΙΛΙΑΔΕΣ" to Gender.Female

        else -> "" to gender
    }

fun groupOfThreeToText(text: String, gender: Gender): String {
    if (text.length != 3)
        return ""

    val value = text.toIntOrNull()

    return if (value != null) {
        // Exactly 100 gives ΕΚΑΤΟ, while 101 to 199 give ΕΚΑΤΟΝ.
        val first = firstToText(text[0], value > 100, gender)
        val second = secondToText(text[1], text[2])
        val third = thirdToText(text[2], text[1], gender)

        (first +
                (if (second.isNotBlank()) " $second" else "") +
                (if (third.isNotBlank()) " $third" else "")
                ).trim()
    } else {
        ""
    }
}

private fun firstToText(ch: Char, moreThanOneHundred: Boolean, gender: Gender): String =
    if (ch == '0')
        ""
    else {
        // Only 200 to 900 inflect, giving for example ΔΙΑΚΟΣΙΑ, ΔΙΑΚΟΣΙΟΙ or ΔΙΑΚΟΣΙΕΣ.
        val suffix = when (gender) {
            Gender.Neutral -> "Α"
            Gender.Male -> "ΟΙ"
            Gender.Female -> "ΕΣ"
        }

        when (ch) {
            '1' -> "ΕΚΑΤΟ" + (if (moreThanOneHundred) "Ν" else "")

            '2' -> "ΔΙΑΚΟΣΙ$suffix"

            '3' -> "ΤΡΙΑΚΟΣΙ$suffix"

            '4' -> "ΤΕΤΡΑΚΟΣΙ$suffix"

            '5' -> "ΠΕΝΤΑΚΟΣΙ$suffix"

            '6' -> "ΕΞΑΚΟΣΙ$suffix"

            '7' -> "ΕΠΤΑΚΟΣΙ$suffix"

            '8' -> "ΟΚΤΑΚΟΣΙ$suffix"

            '9' -> "ΕΝΝΙΑΚΟΣΙ$suffix"

            else -> ""
        }
    }

/**
 * Returns empty for 11 and 12 because thirdToText gives the whole word there; other teens read as
 * ΔΕΚΑ plus the unit, such as ΔΕΚΑ ΤΡΙΑ.
 */
private fun secondToText(ch: Char, nextCh: Char): String =
    if (ch == '0') "" else when (ch) {

        '1' ->
            when (nextCh) {
                '1', '2' -> ""
                else -> "ΔΕΚΑ"
            }

        '2' -> "ΕΙΚΟΣΙ"

        '3' -> "ΤΡΙΑΝΤΑ"

        '4' -> "ΣΑΡΑΝΤΑ"

        '5' -> "ΠΕΝΗΝΤΑ"

        '6' -> "ΕΞΗΝΤΑ"

        '7' -> "ΕΒΔΟΜΗΝΤΑ"

        '8' -> "ΟΓΔΟΝΤΑ"

        '9' -> "ΕΝΕΝΗΝΤΑ"

        else -> ""
    }

/**
 * Units 1, 3 and 4 inflect by gender, and a preceding 1 turns 1 and 2 into ΕΝΔΕΚΑ and ΔΩΔΕΚΑ.
 */
private fun thirdToText(ch: Char, previousCh: Char, gender: Gender): String =
    if (ch == '0') "" else when (ch) {

        '1' -> if (previousCh == '1')
            "ΕΝΔΕΚΑ"
        else
            when (gender) {
                Gender.Neutral -> "ΕΝΑ"
                Gender.Male -> "ΕΝΑΣ"
                Gender.Female -> "ΜΙΑ"
            }


        '2' -> if (previousCh == '1') "ΔΩΔΕΚΑ" else "ΔΥΟ"

        '3' -> when (gender) {
            Gender.Neutral -> "ΤΡΙΑ"
            Gender.Male -> "ΤΡΕΙΣ"
            Gender.Female -> "ΤΡΕΙΣ"
        }

        '4' -> when (gender) {
            Gender.Neutral -> "ΤΕΣΣΕΡΑ"
            Gender.Male -> "ΤΕΣΣΕΡΕΙΣ"
            Gender.Female -> "ΤΕΣΣΕΡΕΙΣ"
        }

        '5' -> "ΠΕΝΤΕ"

        '6' -> "ΕΞΙ"

        '7' -> "ΕΠΤΑ"

        '8' -> "ΟΚΤΩ"

        '9' -> "ΕΝΝΙΑ"

        else -> ""
    }
