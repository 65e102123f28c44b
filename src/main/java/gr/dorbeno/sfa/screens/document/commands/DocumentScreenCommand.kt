/*
 * Declares the commands that the document screen uses for dialogs, navigation, PDF opening and
 * signing, POS payment, void and refund, collection prompts and layout refreshes. Each command is
 * a nested data class or object that extends ScreenCommand directly. Data classes compare by their
 * constructor fields, and objects are single shared instances. The enclosing class has a private
 * constructor and no members besides the nested types, so it serves only as a name scope.
 */
package gr.dorbeno.sfa.screens.document.commands

import android.net.Uri
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import java.math.BigDecimal

/**
 * The constructor is private and no nested type extends this class, so no DocumentScreenCommand
 * value ever exists. Code that matches these commands must test for the nested types, for example
 * is DocumentScreenCommand.OpenPdf, not for this class.
 */
abstract class DocumentScreenCommand private constructor(): ScreenCommand() {

        /**
         * The message is required, but each of the three button labels may be null on its own, so
         * a receiver must handle any mix of present and absent labels.
         */
        data class AskCompleteDocument(val message: String,
                                       val positive: String?,
                                       val negative: String?,
                                       val neutral: String?) : ScreenCommand()

        data class ShowCheckDialog(val message: String,
                                   val error: Boolean,
                                   val fromCalc: Boolean,
                                   val localSave: Boolean) : ScreenCommand()

        /**
         * Parameterless commands are objects, so every use refers to the same instance, and
         * equality is identity.
         */
        object AskRevertCalc : ScreenCommand()

        object Finish : ScreenCommand()

        object GoToMainScreen : ScreenCommand()

        object AskSaveLocal : ScreenCommand()

        data class CalculationDialog(val show: Boolean) : ScreenCommand()

        data class OpenPdf(val uri: Uri,
                           val send: Boolean,
                           val receiver: String?,
                           val subject: String) : ScreenCommand()

        /**
         * Both flags default to false, so ShowCancellationJustification("x") is equal to
         * ShowCancellationJustification("x", false, false).
         */
        data class ShowCancellationJustification(val reason: String,
                                                 val warning: Boolean = false,
                                                 val requiredCancellationJustification: Boolean = false) : ScreenCommand()

        /**
         * Net, VAT and total are separate Int fields. None is derived from the others here, so the
         * sender must supply all three consistently.
         */
        data class StartPOSPayment(val documentId: String,
                                   val lineId: String,
                                   val netAmount: Int,
                                   val vatAmount: Int,
                                   val totalAmount: Int) : ScreenCommand()

        /**
         * The void carries the id of the operation being voided plus a provider code and web flag.
         * The lineId comes last here, unlike in StartPOSPayment and StartPOSRefund, so positional
         * callers must follow this order.
         */
        data class StartPOSVoid(val documentId: String,
                                val voidId: String,
                                val amount: Int,
                                val provider: Int,
                                val isWeb: Boolean,
                                val lineId: String) : ScreenCommand()

        /**
         * Like StartPOSPayment, the three amounts are Int fields, while provider and isWeb
         * identify the POS route as in StartPOSVoid.
         */
        data class StartPOSRefund(val documentId: String,
                                  val refundId: String,
                                  val lineId: String,
                                  val netAmount: Int,
                                  val vatAmount: Int,
                                  val totalAmount: Int,
                                  val provider: Int,
                                  val isWeb: Boolean) : ScreenCommand()

        object ClearQuickSearch : ScreenCommand()

        data class SelectDocumentSignType(val curAction: ContextAction) : ScreenCommand()
        /**
         * pdfPath, leftOrRight and offset may be null, but signPath is required. The offset map
         * defaults to null when the caller omits it.
         */
        data class ShowPdfSignDialog(val action: ContextAction,
                                     val pdfPath: String?,
                                     val leftOrRight: String?,
                                     val official: Boolean,
                                     val signPath: String,
                                     val offset: Map<String, Int>? = null) : ScreenCommand()

        data class OpenPdfCatalogue(val jobId: Int, val extras: Map<String, String>) : ScreenCommand()

        data class SetMultiSelectMode(val set: Boolean): ScreenCommand()

        data class ShowMassDiscountDialog(val lines: List<String>): ScreenCommand()

        /**
         * Progress is nullable, so a receiver must handle a message that has no progress value.
         */
        data class ShowCancellationProgress(val message: String, val progress: Int?) : ScreenCommand()

        /**
         * The defaultValue is BigDecimal and defaults to null, so a caller that has no prefilled
         * amount can omit it.
         */
        data class AskCollectionValue(val type: FinDocumentLine.EType,
                                      val decimals: Int,
                                      val allowDocCollection: Boolean,
                                      val allowAllDocs: Boolean,
                                      val defaultValue: BigDecimal? = null) : ScreenCommand()

        data class ShowCollectionDocumentsDialog (val finDocTypeId: String,
                                                  val finDocumentId: String,
                                                  val decimals: Int,
                                                  val loadOpenDocs: Boolean) : ScreenCommand()

        data class ShowCollectionNewLineDocumentDialog(val finDocTypeId: String,
                                                       val customerId: String,
                                                       val siteId: String?,
                                                       val decimals: Int,
                                                       val type: FinDocumentLine.EType,
                                                       val loadOpenDocs: Boolean) : ScreenCommand()

        data class ShowFastComPolicySelect(val lineId: String,
                                           val itemId: String,
                                           val companyId: String,
                                           val customerId: String,
                                           val docTypeId: String,
                                           val warehouseId: String): ScreenCommand()

        data class NoProviderQuestion(val error: String, val action: ContextAction): ScreenCommand()
        data class AskPrintOfficial(val action: ContextAction): ScreenCommand()
        /**
         * All six figures are Double values, not BigDecimal like the collection amounts above.
         */
        data class ShowFinancialDataDialog(val debit: Double,
                                           val credit: Double,
                                           val balance: Double,
                                           val turnover: Double,
                                           val unSetRecBill: Double,
                                           val unSetRecBillThird: Double) : ScreenCommand()

        data class ShowHeaderUDFDialog(val data: Map<String, String>,
                                       val domain: Int,
                                       val titlesTable: String,
                                       val nameLookups: String,
                                       val keyLookups: String,
                                       val readonly: Boolean) : ScreenCommand()

        /**
         * The data class compares both the status and the full CursorRow, so two updates are equal
         * only when CursorRow's own equality holds.
         */
        data class UpdateActionVisibility(val recordStatus: RecordStatus, val allData: CursorRow): ScreenCommand()

        /**
         * The resultId defaults to -1 and noHistory defaults to false. Because params is a mutable
         * ArrayList, equality and hashCode reflect the list's contents at the moment they are
         * computed.
         */
        data class ExecuteCommand(val cmd: AppCommand,
                                  val data: CursorRow?,
                                  val params: ArrayList<PassedParamForCommand>,
                                  val resultId: Int = -1,
                                  val noHistory: Boolean = false) : ScreenCommand()


        /**
         * The layout index and the hideFields string travel together in one command.
         */
        data class RefreshLayouts(val indexLayout: Int, val hideFields: String) : ScreenCommand()

}
