/*
 * Two-valued enum whose invert returns the other value, swapping OR and AND.
 */
package gr.dorbeno.sfa.utils

enum class CategoriesOperator {
    OR, AND;

    fun invert() = if (this == OR) AND else OR
}
