/*
 * Spells a decimal number string out in upper-case Greek words, using a chosen gender for the
 * number words. fullText splits the value into a whole part and two-digit cents and sends each to
 * intToText. intToText walks seven three-digit groups, highest first, and joins a scale word from
 * groupToText with the group's digits in words from groupOfThreeToText. Text that does not parse
 * as a number is returned unchanged.
 */
package gr.dorbeno.sfa.utils

import java.math.BigDecimal
import kotlin.math.abs

fun String.toFullText(gender: Gender = Gender.Neutral) = fullText(this, gender)

// result char size
private const val ONE_HUNDRED_CHAR_SIZE = 21

fun fullText(text: String, gender: Gender = Gender.Neutral): String {
    val decimalValue = text.toBigDecimalOrNull() ?: return text
    val longValue = decimalValue.toLong()
    val decimal = decimalValue - longValue.toBigDecimal()
    // Cents are truncated, not rounded: "1234.567" gives 56, and a fraction under 0.01 gives 0, so
    // no ΚΟΜΜΑ part is added.
    val cents = (decimal * BigDecimal(100)).toInt()
    // A zero whole part carries no sign of its own, so a negative fraction gets the ΜΕΙΟΝ prefix
    // here: "-0.5" reads "ΜΕΙΟΝ ΜΗΔΕΝ ΚΟΜΜΑ ΠΕΝΗΝΤΑ".
    val longBd = (if (longValue == 0L && cents < 0) "ΜΕΙΟΝ " else "") + intToText(longValue, false, gender)

    return if (cents == 0) longBd
    else longBd + " ΚΟΜΜΑ " + intToText(cents.toLong(), true, gender)
}

private fun intToText(number: Long, decimalPart: Boolean, gender: Gender): String {
    if (number == 0L) return "ΜΗΔΕΝ"

    var digits = number
    var result = ""

    if (digits < 0) {
        digits = abs(digits)
        // the decimal part carries no sign of its own
        if (!decimalPart) result = "ΜΕΙΟΝ"
    }

    // 21 digits make seven groups of three, enough for any Long: 1234 becomes
    // "000000000000000001234", which splits into five "000" groups, then "001", then "234".
    var number = digits.toString().padStart(ONE_HUNDRED_CHAR_SIZE, '0').takeLast(ONE_HUNDRED_CHAR_SIZE)

    // Counts down from 7, the highest scale, to 1, the units, as each pass removes three
    // characters; the loop ends when the string is empty.
    var groupCounter = 7
    while (number.isNotBlank()) {
        var processedNumber = number.substring(0, 3)
        if (processedNumber == "000") {
            number = number.substring(3)
            groupCounter--
            continue
        }

        var groupText: String
        var groupGender: Gender
        val isOne = processedNumber.toInt() == 1
        val groupOfTwo = groupToText(groupCounter, isOne, gender)
        groupText = groupOfTwo.first
        groupGender = groupOfTwo.second

        val toText = groupOfThreeToText(processedNumber, groupGender)
        if (toText.isNotEmpty()) {
            // A lone thousand uses the scale word alone: for 1234 the group "001" at group 2 gives
            // "ΧΙΛΙΑ", and then "234" adds "ΔΙΑΚΟΣΙΑ ΤΡΙΑΝΤΑ ΤΕΣΣΕΡΑ".
            result += if (processedNumber == "001" && groupCounter == 2) " $groupText"
            else " $toText $groupText"
            // Group 1 has an empty scale word, which leaves a double space and a trailing space to
            // remove.
            result = result.replace("  ", " ").trim()
        }

        number = number.substring(3)
        groupCounter--
    }

    return result
}

/**
 * Returns the scale word for a group index, in the singular when the group is exactly 1, along
 * with the gender its digits must agree with; group 1 keeps the caller's gender.
 */
private fun groupToText(group: Int, onlyOne: Boolean, gender: Gender): Pair<String, Gender> =
    when (group) {
        1 -> "" to gender
        2 -> if (onlyOne) "ΧΙΛΙΑ" to Gender.Male else "ΧΙΛΙΑΔΕΣ" to Gender.Female
        3 -> if (onlyOne) "ΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral
        4 -> if (onlyOne) "ΔΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΔΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral
        5 -> if (onlyOne) "ΤΡΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΤΡΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral
        6 -> if (onlyOne) "ΤΕΤΡΑΚΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΤΕΤΡΑΚΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral
        7 -> if (onlyOne) "ΠΕΝΤΑΚΙΣΕΚΑΤΟΜΜΥΡΙΟ" to Gender.Male else "ΠΕΝΤΑΚΙΣΕΚΑΤΟΜΜΥΡΙΑ" to Gender.Neutral
        else -> "" to gender
    }

fun groupOfThreeToText(text: String, gender: Gender): String {
    if (text.length != 3) return ""
    val int = text.toIntOrNull() ?: return ""

    // the whole number > 100. So first need to be added and `Ν`
    val moreThanOneHundred = int > 100

    val firstToText = firstToText(text[0], moreThanOneHundred, gender)
    // For 11 and 12 the tens word is blank and thirdToText gives ΕΝΔΕΚΑ or ΔΩΔΕΚΑ; 13 to 19 read
    // as ΔΕΚΑ plus the unit word.
    val secondToText = secondToText(text[1], text[2])
    val thirdToText = thirdToText(text[2], text[1], gender)

    val result = firstToText +
            (if (secondToText.isNotBlank()) " $secondToText" else "") +
            (if (thirdToText.isNotBlank()) " $thirdToText" else "")
    return result.trim()
}

private fun firstToText(char: Char, moreThanOneHundred: Boolean, gender: Gender): String = when (char) {
    '0' -> ""
    '1' -> "ΕΚΑΤΟ${if (moreThanOneHundred) "Ν" else ""}"
    // suffix: Α=neutral, ΟΙ=male, ΕΣ=female
    else -> {
        val k = when (gender) {
            Gender.Neutral -> "Α"
            Gender.Male -> "ΟΙ"
            Gender.Female -> "ΕΣ"
        }

        when (char) {
            '2' -> "ΔΙΑΚΟΣΙ$k"
            '3' -> "ΤΡΙΑΚΟΣΙ$k"
            '4' -> "ΤΕΤΡΑΚΟΣΙ$k"
            '5' -> "ΠΕΝΤΑΚΟΣΙ$k"
            '6' -> "ΕΞΑΚΟΣΙ$k"
            '7' -> "ΕΠΤΑΚΟΣΙ$k"
            '8' -> "ΟΚΤΑΚΟΣΙ$k"
            '9' -> "ΕΝΝΙΑΚΟΣΙ$k"
            else -> ""
        }
    }
}

private fun thirdToText(char: Char, previousChar: Char, gender: Gender): String = when (char) {
    '0' -> ""
    // ένας, μία ή ένα
    '1' -> if (previousChar == '1') "ΕΝΔΕΚΑ"
    else when (gender) {
        Gender.Neutral -> "ΕΝΑ"
        Gender.Male -> "ΕΝΑΣ"
        Gender.Female -> "ΜΙΑ"
    }

    // δύο ή δώδεκα
    '2' -> if (previousChar == '1') "ΔΩΔΕΚΑ" else "ΔΥΟ"
    // τρεις ή τρία
    '3' -> when (gender) {
        Gender.Neutral -> "ΤΡΙΑ"
        Gender.Male, Gender.Female -> "ΤΡΕΙΣ"
    }

    // τεσσερεις ή τέσσερα
    '4' -> when (gender) {
        Gender.Neutral -> "ΤΕΣΣΕΡΑ"
        Gender.Male, Gender.Female -> "ΤΕΣΣΕΡΕΙΣ"
    }

    '5' -> "ΠΕΝΤΕ"
    '6' -> "ΕΞΙ"
    '7' -> "ΕΠΤΑ"
    '8' -> "ΟΚΤΩ"
    '9' -> "ΕΝΝΙΑ"
    else -> ""
}

private fun secondToText(char: Char, nextChar: Char): String = when (char) {
    '0' -> ""
    '1' -> if (nextChar == '1' || nextChar == '2') "" else "ΔΕΚΑ"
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
