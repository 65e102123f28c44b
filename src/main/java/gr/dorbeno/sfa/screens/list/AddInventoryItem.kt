/*
 * Handles a scanned barcode in an inventory list. It searches the adapter's rows for a matching
 * AlterCode and either adds one to that row's AlterQty or builds a new line through the repository
 * and appends it to the memory cursor and the store. The shared changedPosition ref tells the
 * finally block what happened: a row index for an update, or -1 for an insert. The finally block
 * always runs the notification, focuses search and clears loading.
 */
package gr.dorbeno.sfa.screens.list

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.memorycursor.MemoryCursor
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter
import gr.dorbeno.sfa.utils.store.Store
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

internal suspend fun ListViewModel.addInventoryItemJob(adapter: CustomViewAdapter, barcode: String, action: ContextAction, changedPosition: Ref.IntRef, store: Ref.ObjectRef<Store>) {
    // NonCancellable lets the main-thread notification finish even when it runs from finally
    // during cancellation.
    suspend fun notifyAdapter() = withContext(dispatchers.main + NonCancellable) {
        if (changedPosition.element == -1) {
            adapter.notifyItemInserted(adapter.itemCount - 1)
        } else if (changedPosition.element >= 0) {
            adapter.notifyItemChanged(changedPosition.element)
        }
        // True after any insert or update. A caller value below -1 that stays unchanged means no
        // notification.
        changed = changedPosition.element >= -1
    }
    try {
        val cursor = adapter.currentCursor as? MemoryCursor ?: throw Throwable(getString("Μη έγκυρη διαμόρφωση λίστας, απαιτείται memory cursor"))

        // Look for an existing line with the same barcode
        var found: CursorRow? = null
        for (i in 0 until adapter.itemCount) {
            // Lets cancellation stop the scan between rows.
            yield()
            val dataAtPosition = adapter.getDataAtPosition(i)
            // The match ignores case, and the first matching row wins.
            if (dataAtPosition.getString("AlterCode").equals(barcode, ignoreCase = true)) {
                found = dataAtPosition
                changedPosition.element = i
                break
            }
        }

        val row: CursorRow? = found

        if (row != null) {
            // For example, "3" becomes 4. A non-numeric value throws, and the catch reports it.
            val qty = BigDecimal(row.getString("AlterQty")).add(BigDecimal.ONE)

            withContext(dispatchers.main) {
                store.element.change(row, "AlterQty", qty, false)
                adapter.store.setQuantity(row, qty.toFloat())
            }
        } else {
            val result = repo.buildNewInventoryLine(action.mainEntity(), barcode)
            val newRowData = result.getOrNull() ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την αναζήτηση"), result.error)
            if (newRowData.isNotEmpty()) {
                val newRow = CursorRow()
                // Equals the later itemCount - 1, so the insert notification targets this row.
                newRow.position = adapter.itemCount
                newRowData.forEach { (k, v) -> newRow.put(k, v) }
                withContext(dispatchers.main) {
                    cursor.insertOrUpdateRow(newRow)
                    store.element.addItem(newRow)
                }
                changedPosition.element = -1
            } else {
                // changedPosition keeps its incoming value, so no row notification follows unless
                // that value is -1 or higher.
                showWarning("Το barcode %s δεν βρέθηκε", false, barcode)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as an error.
        throw e
    } catch (e: Throwable) {
        reportError(e)
    } finally {
        notifyAdapter()
        command.postValue(ScreenCommand.FocusSearch)
        setLoading(false)
    }
}
