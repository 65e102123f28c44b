/*
 * Evaluates an arithmetic expression by recursive descent, with one method per precedence level.
 * parse reads the first character and starts the descent, and parseExpression, parseTerm and
 * parseFactor call one another. They share the cursor pos/ch, which nextChar advances and eat
 * consumes. Errors throw RuntimeException.
 */
package gr.dorbeno.sfa.utils

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Parses and evaluates a mathematical expression.
 */
class Evaluator(private val str: String) {
    /**
     * Starts at -1 so that the first nextChar lands on index 0; it is never reset, so an instance
     * parses its string once.
     */
    var pos = -1
    var ch: Char? = null

    fun getChar():Int = ch?.code ?: -1

    /**
     * Throws if input remains after a full expression: "2 3" stops at the 3 and throws.
     */
    fun parse(): Double {
        nextChar()
        val x = parseExpression()
        if (pos < str.length) throw RuntimeException("Unexpected: " + ch)
        return x
    }

    // Grammar:
    // expression = term | expression `+` term | expression `-` term
    // term = factor | term `*` factor | term `/` factor
    // factor = `+` factor | `-` factor | `(` expression `)` | number
    //        | functionname `(` expression `)` | functionname factor
    //        | factor `^` factor
    fun parseExpression(): Double {
        // The loop makes + and - left-associative: "8-3-2" gives (8-3)-2 = 3.
        var x = parseTerm()
        while (true) {
            if (eat('+')) x += parseTerm() // addition
            else if (eat('-')) x -= parseTerm() // subtraction
            else return x
        }
    }

    fun nextChar() {
        ch = if (++pos < str.length) str[pos] else null
    }

    /**
     * Skips spaces before testing and advances only on a match, so a failed test leaves the cursor
     * where it was.
     */
    fun eat(charToEat: Char): Boolean {
        while (true) {
            if (ch is Char && ch == ' ') nextChar()
            else
                break
        }

        if (ch is Char && ch == charToEat) {
            nextChar()
            return true
        }
        return false
    }

    fun parseTerm(): Double {
        var x = parseFactor()
        while (true) {
            if (eat('*')) x *= parseFactor() // multiplication
            else if (eat('/')) x /= parseFactor() // division
            else return x
        }
    }

    fun parseFactor(): Double {
        if (eat('+')) return parseFactor() // unary plus
        // Unary signs recurse before ^ is applied, so "-2^2" yields -4.
        if (eat('-')) return -parseFactor() // unary minus

        var x: Double
        val startPos = pos
        if (eat('(')) { // parentheses
            x = parseExpression()
            eat(')')
        } else if (getChar() in '0'.code .. '9'.code || getChar()  == '.'.code) { // numbers
            while (getChar() in '0'.code .. '9'.code || getChar() == '.'.code) nextChar()
            x = str.substring(startPos, pos).toDouble()
        } else if (getChar() in 'a'.code .. 'z'.code) { // functions
            while ( getChar() in 'a'.code .. 'z'.code) nextChar()
            val func = str.substring(startPos,pos)
            // The argument is a single factor, so "sqrt 16" and "sqrt(16)" both give 4. The trig
            // functions take degrees, so "sin 30+1" gives 0.5 + 1 = 1.5.
            x = parseFactor()
            x = when(func){
                "sqrt" -> sqrt(x)
                "sin" -> sin(Math.toRadians(x))
                "cos" -> cos(Math.toRadians(x))
                "tan" -> tan(Math.toRadians(x))
                else -> throw RuntimeException("Unknown function: " + func)
            }
        } else {
            throw RuntimeException("Unexpected: " + getChar().toChar())
        }

        // Parsing the exponent as a factor makes ^ right-associative: "2^3^2" = 2^9 = 512.
        if (eat('^')) x = x.pow(parseFactor()) // exponentiation

        return x
    }
}
