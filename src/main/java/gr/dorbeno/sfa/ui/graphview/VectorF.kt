/*
 * A two-dimensional float vector whose arithmetic methods each return a new VectorF and leave both
 * operands unchanged; the vector forms of multiply and divide work component-wise.
 */
package gr.dorbeno.sfa.ui.graphview

import kotlin.math.sqrt

data class VectorF(var x: Float = 0F, var y: Float = 0F) {

    fun add(operand: VectorF) = VectorF(operand.x + x, operand.y + y)

    fun add(x: Float, y: Float) = VectorF(this.x + x, this.y + y)

    fun subtract(operand: VectorF) = VectorF(x - operand.x, y - operand.y)

    fun subtract(x: Float, y: Float) = VectorF(this.x - x, this.y - y)

    fun multiply(operand: VectorF) = VectorF(x * operand.x, y * operand.y)

    fun multiply(operand: Float) = VectorF(x * operand, y * operand)

    /**
     * A zero component in the divisor yields Infinity or NaN, following float rules, rather than
     * throwing.
     */
    fun divide(operand: VectorF) = VectorF(x / operand.x, y / operand.y)

    fun divide(operand: Float) = VectorF(x / operand, y / operand)

    fun length() = sqrt(x * x + y * y)
}
