/*
 * Defines two choices, Insert and Replace, for a table statement kind.
 */
package gr.dorbeno.sfa.data.db

enum class TableStatement {
    Insert,
    Replace
}
