package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Application
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.launch

/**
 * The manager must be assigned before any action here runs, or accessing the lateinit property
 * throws.
 */
class DocumentViewModel(app: Application) : BasePrintViewModel<DocumentRepository>(app) {

    lateinit var manager: DocumentManager
        private set

    fun localDocAction(action: ContextAction) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val resolvedAction = resolveAction(action)
                // The loading state is cleared in finally, so a failing resolveAction or output
                // still ends the loading indicator.
                output(resolvedAction, manager.documentId)
            } finally {
                setLoading(false)
            }
        }
    }

    fun addPayment(row: CursorRow?) {
        try {
            setLoading(true)
            val value = row?.getString("TotalValue")?.toDoubleOrNull()
            // A missing, unparsable, zero or negative TotalValue stops the payment with a user
            // warning before anything is saved.
            if (value == null || value <= 0) {
                throw MessageThrowable("Το ποσό είσπραξης δεν μπορεί να είναι μικρότερο ή ίσο του μηδέν")
            }
            // A missing VAT value counts as zero and a missing net value falls back to the total,
            // so a row with only TotalValue 10.00 sends net 1000, VAT 0, total 1000.
            val taxValue = row.getString("_vat_value")?.toDoubleOrNull() ?: 0.0
            val netValue = row.getString("_net_value")?.toDoubleOrNull() ?: value
            val docLineId = row.getString("FinDocumentLineId")
                ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της είσπραξης")

            // Amounts go to the POS in integer cents: the double is rounded half-up to two
            // decimals, then scaled by 100, so a net value of 12.345 becomes 12.35 and then 1235.
            val actualValue = (BigDecimal(netValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
            val vatActualValue = (BigDecimal(taxValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
            val paymentActualValue = (BigDecimal(value).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()

            // The document is saved before the payment command is posted, so the screen that
            // handles the POS flow works with the stored document.
            manager.saveTemp()

            command.postValue(
                DocumentScreenCommand.StartPOSPayment(
                    objectId = manager.getDocumentId(),
                    lineID = docLineId,
                    netValue = actualValue,
                    vatValue = vatActualValue,
                    totalValue = paymentActualValue,
                )
            )
        } catch (mge: MessageThrowable) {
            // MessageThrowable carries a message meant for the user and is shown as a warning; any
            // other failure is reported as an error.
            showWarning(mge.message)
        } catch (throwable: Throwable) {
            reportError(throwable)
        } finally {
            setLoading(false)
        }
    }

    /**
     * Unlike addPayment, this does not toggle the loading state and needs POSProvider, WebProvider
     * and VoidId to be present and readable.
     */
    fun voidPayment(row: CursorRow?) = try {
        val value = row?.getString("TotalValue")?.toDoubleOrNull()
        if (value == null || value <= 0) {
            throw MessageThrowable("Το ποσό δεν μπορεί να είναι μικρότερο ή ίσο του μηδέν")
        }

        val docLineId = row.getString("FinDocumentLineId")
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της είσπραξης")
        val posType = row.getString("POSProvider")?.toIntOrNull() ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τύπος POS της συναλλαγής")
        val posTrxType = row.getString("WebProvider")?.toIntOrNull() ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τρόπος επικοινωνίας με το POS της συναλλαγής")
        val trxId = row.getString("VoidId") ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός συναλλαγής προς ακύρωση")

        val paymentActualValue = (BigDecimal(value).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()

        manager.saveTemp()

        command.postValue(
            DocumentScreenCommand.StartPOSVoid(
                objectId = manager.getDocumentId(),
                voidId = trxId,
                totalValue = paymentActualValue,
                posType = posType,
                posTrxType == 1,
                lineID = docLineId
            )
        )
    } catch (mge: MessageThrowable) {
        showWarning(mge.message)
    } catch (throwable: Throwable) {
        reportError(throwable)
    }

    /**
     * Refunds are stricter than payments: VAT and net values must be present and parse, with no
     * fallback to zero or to the total.
     */
    fun refundPayment(row: CursorRow?) = try {
        val value = row?.getString("TotalValue")?.toDoubleOrNull()
        if (value == null || value <= 0) {
            throw MessageThrowable("Το ποσό είσπραξης δεν μπορεί να είναι μικρότερο ή ίσο του μηδέν")
        }
        val taxValue = row.getString("_vat_value")?.toDoubleOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί το ποσό ΦΠΑ που αντιστοιχεί στην είσπραξη")
        val netValue = row.getString("_net_value")?.toDoubleOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί η καθαρή αξία που αντιστοιχεί στην είσπραξη")
        val docLineId = row.getString("FinDocumentLineId")
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της είσπραξης")
        val posType = row.getString("POSProvider")?.toIntOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τύπος POS της συναλλαγής")
        val posTrxType = row.getString("WebProvider")?.toIntOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τρόπος επικοινωνίας με το POS της συναλλαγής")
        val netActualValue = (BigDecimal(netValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
        val vatActualValue = (BigDecimal(taxValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
        val paymentActualValue = (BigDecimal(value).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()

        // RefundId is read after the amounts are converted, so a missing amount field is reported
        // before a missing RefundId.
        val refundId = row.getString("RefundId") ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της αρχικής είσπραξης")

        manager.saveTemp()

        command.postValue(
            DocumentScreenCommand.StartPOSRefund(
                objectId = manager.getDocumentId(),
                refundId = refundId,
                lineID = docLineId,
                netValue = netActualValue,
                vatValue = vatActualValue,
                totalValue = paymentActualValue,
                posType = posType,
                posTrxType == 1
            )
        )
    } catch (mge: MessageThrowable) {
        showWarning(mge.message)
    } catch (throwable: Throwable) {
        reportError(throwable)
    }

}
