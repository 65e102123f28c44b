/*
 * Records one import failure: the table, record key, position and error text.
 */
package gr.dorbeno.sfa.data.repos.entities

data class DataImportError(val table: String, val key: String, val position: Long, val error: String)
