/*
 * Gathers header data on the Default dispatcher, then posts a ShowFastComPolicySelect command
 * built from the line row and that header. Any error, including a missing field, goes to the
 * model's reportError, and loading is switched off either way.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.utils.errors.MessageThrowable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SetFastComPolicy(private val model: DocumentViewModel, private val data: CursorRow?) {

    suspend fun run() {

        try {
            val headerData = withContext(Dispatchers.Default) {
                model.manager.gatherData(false)
            }
            showSelect(headerData)
        } catch (err: Throwable) {
            model.reportError(err)
        } finally {
            model.setLoading(false)
        }
    }

    // A missing value is thrown as a MessageThrowable naming the missing field
    private fun showSelect(headerData: CursorRow) {

        // Arguments are evaluated top to bottom, so only the first missing value is reported and
        // then no command is posted.
        model.command.postValue(
            DocumentScreenCommand.ShowFastComPolicySelect(
                data?.getString("DocumentLineId") ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "DocumentLineId"),
                data.getString("ItemId") ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "ItemId"),
                headerData.getString("CompanyId") ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "CompanyId"),
                headerData.getString("CustomerId") ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "CustomerId"),
                headerData.getString("DocumentTypeId") ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "DocumentTypeId"),
                headerData.getString("WarehouseId") ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "WarehouseId")
            )
        )
    }
}
