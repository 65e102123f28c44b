package gr.dorbeno.sfa.documents

import gr.dorbeno.sfa.db.cursor.CursorRow

import java.math.BigDecimal

/**
 * Negates a numeric column in place, keeping its type; null and non-numeric values are left
 * unchanged.
 */
internal fun CursorRow.negative(column: String) {
  val value = this[column]
  if (value != null) {
    this[column] = when (value) {
      is Long -> value * -1L
      is Int -> value * -1
      is Short -> value * -1
      is Byte -> value * -1
      is Double -> value * -1.0
      is Float -> value * -1.0F
      is BigDecimal -> value * (-1).toBigDecimal()
      else -> value
    }
  }
}
