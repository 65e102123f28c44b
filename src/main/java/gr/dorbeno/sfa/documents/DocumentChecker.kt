package gr.dorbeno.sfa.documents

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.store.StoreItem
import java.math.BigDecimal

open class DocumentChecker {

  /**
   * Check [DetailItemWidget.hasValidValue] for each widget against the values of all widgets
   *
   * @return first error message
   */
  fun validateDetailForm(widgets: List<DetailItemWidget>): String? {
    // Every widget's current value is gathered first so each check can see the other widgets'
    // values.
    val baseData = linkedMapOf<String, String?>().apply {
      for (w in widgets) {
        put(w.definition.name, w.value?.toString())
      }
    }

    for (w in widgets) {
      val error = w.hasValidValue(baseData)
      if (error != null) {
        return error
      }
    }
    return null
  }

  /**
   * If the row's total value is &gt;=0
   */
  fun isOrdersTotalPositive(row: CursorRow): Boolean {
    // A zero total counts as positive.
    return row.getBigDecimal("TotalValue", 2) >= BigDecimal.ZERO
  }

  /**
   * Check for null or empty values in detail widgets
   *
   * @return first error message
   */
  fun checkRequiredFields(widgets: List<DetailItemWidget>): String? {
    for (w in widgets) {
      // An empty string counts as missing, the same as null.
      if (w.definition.isRequired && (w.value == null || "" == w.value)) {
        return "Παρακαλώ συμπληρώστε όλα τα υποχρεωτικά πεδία."
      }
    }
    return null;
  }

  open fun hasLines(store: Store?): Boolean {
    // A null store or no stored items means there are no lines.
    val items = store?.getStoredItems(true)
    return items != null && items.isNotEmpty()
  }

  fun areOrderLinesPositive(store: Store?): Boolean {
    var foundNegative = false
    // Every line is scanned; any line whose TotalValue is below zero makes the result false, and a
    // null store yields true.
    store?.getStoredItems(true)?.forEach {
      if (it.data.getBigDecimal("TotalValue", 2) < BigDecimal.ZERO) {
        foundNegative = true
      }
    }
    return !foundNegative
  }
}
