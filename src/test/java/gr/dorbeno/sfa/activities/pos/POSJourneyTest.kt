/*
 * Exercises the card payment screen against the sync server in three ways. First, a web terminal
 * pays a collection line built through the UI. Second, an external payment app is called with a
 * server-issued signature. Third, a web refund waits for the user's confirmation. terminal() edits
 * the server's config to add one EFT device and the card receipt type, and receiptWithTerminal()
 * also seeds a receipt with one card line, then signs in. The local waitFor advances the main
 * looper's clock at each poll, which the screen's delays depend on.
 */
package gr.dorbeno.sfa.activities.pos

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.activities.pos.model.POSState
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.document.DocumentSteps.action
import gr.dorbeno.sfa.screens.document.DocumentSteps.answer
import gr.dorbeno.sfa.screens.document.DocumentSteps.choose
import gr.dorbeno.sfa.screens.document.DocumentSteps.dialogs
import gr.dorbeno.sfa.screens.document.DocumentSteps.lines
import gr.dorbeno.sfa.screens.document.DocumentSteps.texts
import gr.dorbeno.sfa.screens.document.DocumentSteps.views
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** Card payment of a receipt line through the company's EFT terminal (web or an app's), against the sync server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class POSJourneyTest : JobStart() {


    @Test
    fun webTerminalPaymentOfACollectionLineIsApprovedAndKeptInPOSTransactions() {
        // Protocol 1 gives a web terminal.
        terminal(1)
        val doc = collectionLine(signedIn())
        val pos = Journey.next(doc, POSActivity::class.java)
        // On timeout the failure is rethrown with the printed screen appended, to show what the
        // screen held.
        try { waitFor("the installments are asked") { pos.findViewById<EditText>(R.id.installments)!!.visibility == View.VISIBLE } }
        catch (e: AssertionError) { throw AssertionError(e.message + ": " + Journey.print(pos, "POSActivity")) }
        Journey.click(pos, R.id.select)
        val types = pos.findViewById<RecyclerView>(R.id.payment_types)!!
        // Children are counted after laying the list out, because a RecyclerView that has not been
        // laid out has no child views.
        waitFor("the payment types show") { types.visibility == View.VISIBLE && (Journey.laidOut(types) as RecyclerView).childCount > 0 }
        Journey.print(pos, "POSActivity")
        types.getChildAt(0).performClick() // the card
        // The second select starts the payment with the chosen type.
        Journey.click(pos, R.id.select)
        try { waitFor("the payment ends", 60) { pos.isFinishing } }
        catch (e: AssertionError) { throw AssertionError(e.message + ": " + Journey.print(pos, "POSActivity")) }

        Journey.print(pos, "POSActivity")
        assertEquals(Activity.RESULT_OK, shadowOf(pos).resultCode)
        val kept = runBlocking { SFAApplication.dm.loadQuery("select tradeEntryId, web, provider, cardNum from POSTransactions") }.getOrThrow
        // The transaction must be tied to the document's trade entry. web is 1 for a web terminal,
        // and provider 3 matches the EFTProvider that terminal() writes.
        assertEquals(listOf(texts("select TradeEntryId t from FinDocuments").single()["t"], "1", "3"), kept.single().let { listOf(it["tradeEntryId"], it["web"], it["provider"]) })
        // The card number is kept masked.
        assertTrue(kept.single()["cardNum"]!!.startsWith("XXXX"))
        assertTrue(File(server.dataDir(), "tables/EftTransactions.json").readText().contains("Approved"))
        // the collection's line holds its card payment
        shadowOf(doc).receiveResult(pos.intent, shadowOf(pos).resultCode, shadowOf(pos).resultIntent)
        Journey.waitFor("the line holds the card") { texts("select CreditCardNum c from FinDocumentLines where IsHeader = 0").single()["c"]!!.startsWith("XXXX") }
    }

    @Test
    fun nbgAppPaymentCarriesTheServersTokenAndItsReplyIsKept() {
        val main = receiptWithTerminal(999)
        // The payment app's package is installed on the shadowed package manager before the
        // payment starts.
        shadowOf(main.packageManager).installPackage(PackageInfo().apply { packageName = "com.mellongroup.nbgsoftpos.revised" })

        // Started from the intent exactly as the document screen builds it for a line's addPayment (StartPOSPayment).
        val intent = POSActivity.payment(main, id(811), 1000, 240, 1240, bundleOf("document_line_id" to id(813)))
        // setup() takes the screen through create, start and resume. The controller is kept so
        // that the app's reply can be delivered later with newIntent.
        val controller = Robolectric.buildActivity(POSActivity::class.java, intent).setup()
        val pos = controller.get()
        waitFor("the installments are asked") { pos.findViewById<EditText>(R.id.installments)!!.visibility == View.VISIBLE }
        Journey.click(pos, R.id.select)
        // The call to the app is recognised by its URI scheme.
        waitFor("the NBG app is called") { shadowOf(pos).peekNextStartedActivity()?.data?.scheme == "nbgpaytxn" }
        // nextStartedActivity removes the intent that peekNextStartedActivity only looked at.
        val call = shadowOf(pos).nextStartedActivity.dataString!!
        // The signature is the first "signature" value found in the server's token table.
        val token = Regex("\"signature\"\\s*:\\s*\"([^\"]+)\"").find(File(server.dataDir(), "tables/EftTokens.json").readText())!!.groupValues[1]
        // The call's query must carry that signature followed by a further parameter.
        assertTrue(call, call.contains("signature=$token&"))

        // The NBG app answers through the callback it was given (sfa://result), which Android brings to the payment screen.
        val reply = Intent(Intent.ACTION_VIEW, Uri.parse("sfa://result?Result=1&TxnType=0&uid=nbg-1&cardPan=4111XXXXXXXX1111" +
            "&timeStamp=20260302101500&batchNumber=7&Amount=12.40&authCode=A1B2"))
        // Exactly one activity, the payment screen, must resolve the reply.
        assertEquals(listOf(POSActivity::class.java.name), main.packageManager.queryIntentActivities(reply, PackageManager.MATCH_DEFAULT_ONLY).map { it.activityInfo.name })
        // newIntent delivers the reply to the running screen.
        controller.newIntent(reply)
        waitFor("the payment ends") { pos.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pos).resultCode)
        val kept = runBlocking { SFAApplication.dm.loadQuery("select transactionId, web, voidId from POSTransactions") }.getOrThrow.single()
        // transactionId comes from the reply's uid, and web is 0 for an app's terminal.
        assertEquals(listOf("nbg-1", "0"), listOf(kept["transactionId"], kept["web"]))
        assertTrue(kept["voidId"]!!.endsWith("|$token")) // what a later void of the payment signs with
    }

    @Test
    fun aWebRefundIsSentOnlyOnceTheUserConfirmsIt() {
        val main = receiptWithTerminal(1)
        // Started from the intent exactly as the document screen builds it for a line's refundPayment (StartPOSRefund).
        val intent = POSActivity.refund(main, id(811), "T-0001|9", 1000, 240, 1240, 3, true, bundleOf("document_line_id" to id(813)))
        val pos = Robolectric.buildActivity(POSActivity::class.java, intent).setup().get()
        waitFor("the refund asks for confirmation") { pos.vm.state.value == POSState.AskConfirm }
        // Twenty rounds of 100 ms of looper time make two seconds, and the sleeps give real time
        // to work running off the main thread.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) } // two seconds pass
        // The state is still asking after two seconds, so the refund is not sent without the
        // user's confirmation.
        assertEquals(POSState.AskConfirm, pos.vm.state.value)
        Journey.click(pos, R.id.confirm)
        // the server has no payment of that id to refund, and says so
        waitFor("the refund is sent") { pos.vm.state.value is POSState.ErrorWebPOS }
        assertTrue(pos.vm.state.value!!.message, pos.vm.state.value!!.message.contains("not found"))
    }

    /** The company's EFT terminal of NBG (web unless [protocol] is 999, an app's) and its card receipt type. */
    private fun terminal(protocol: Int) {
        val configs = File(server.dataDir(), "tables/ServerConfigs.json")
        // Only an empty EFTDevices array matches the pattern, so a config that already lists
        // devices is left unchanged. The added device has provider 3 and the given protocol.
        configs.writeText(configs.readText().replace(Regex("\"EFTDevices\"\\s*:\\s*\\[\\s*]"),
            "\"EFTDevices\":[{\"Id\":\"${id(801)}\",\"Code\":\"WEB1\",\"Description\":\"Web terminal\",\"EFTProvider\":3,\"TerminalId\":\"T-0001\",\"EFTProtocol\":$protocol}]"))
        // Adds the card receipt type (code CRC) and the numbering row that links it, both for the
        // same company.
        serverRows("FinDocTypes", listOf("""{"FinDocTypeId":"${id(712)}","CompanyId":"${id(2)}","Code":"CRC","Description":"Card receipt","EbookEntryTypeCode":"8.4","MDInvSpCat":0}"""))
        serverRows("FinDocTypeNumberings", listOf("""{"FinDocTypeNumberingId":"${id(742)}","CompanyId":"${id(2)}","FinDocTypeId":"${id(712)}","NumberingId":"${id(723)}"}"""))
    }

    /** Collections → New collection: a card receipt for Kafeteria Athina, a line of 12.40, and its Card button. */
    private fun collectionLine(main: MainActivity): DocumentScreen {
        Journey.menu(main, "Collections", "New collection")
        val doc = Journey.next(main, DocumentScreen::class.java)
        choose(doc, "docType", "Card receipt")
        choose(doc, "customer", "Kafeteria Athina")
        // The Cash action opens the dialog that asks for the amount.
        action(doc, "Cash")
        Journey.waitFor("the amount is asked") { dialogs(doc).isNotEmpty() }
        dialogs(doc).first().findViewById<EditText>(R.id.collection_value_select_value)!!.setText("12.40")
        answer(doc, "Save")
        // A single item in the lines adapter is the payment line.
        Journey.waitFor("the payment line shows") { doc.vm.manager.adapter?.itemCount == 1 }
        // The line's Card text is found among the laid-out views and tapped. This starts the
        // payment screen that the test then picks up with Journey.next.
        views(Journey.laidOut(lines(doc)) as RecyclerView).filterIsInstance<TextView>().first { it.text.toString() == "Card" }.performClick()
        Journey.idle()
        return doc
    }

    /** The company's EFT terminal and a receipt of 12.40 with one card line. */
    private fun receiptWithTerminal(protocol: Int): MainActivity {
        terminal(protocol)
        // The document and both of its lines share one trade entry. The header line, at position
        // 0, carries the customer; the card line sits at position 1; each is for 12.40.
        serverRows("FinDocuments", listOf("""{"FinDocumentId":"${id(811)}","FinDocumentTypeId":"${id(712)}","DocumentNumberingId":"${id(723)}","DocumentNumber":1,"DocumentDate":"2026-03-02T10:00:00","CompanyId":"${id(2)}","CompanySiteId":"${id(11)}","CurrencyId":"${id(31)}","TradeEntryId":"${id(821)}","LTotalValue":12.40,"RecordStatus":0}"""))
        serverRows("FinDocumentLines", listOf(
            """{"FinDocumentLineId":"${id(812)}","FinDocumentId":"${id(811)}","Position":0,"IsHeader":1,"CustomerId":"${id(201)}","CustomerSiteId":"${id(211)}","TraderId":"${id(231)}","TradeEntryId":"${id(821)}","TotalValue":12.40,"RecordStatus":0}""",
            """{"FinDocumentLineId":"${id(813)}","FinDocumentId":"${id(811)}","Position":1,"IsHeader":0,"TotalValue":12.40,"RecordStatus":0}"""))
        // Sign-in comes after the rows are written, so they are on the server when it runs.
        return signedIn()
    }

    /** Waits while the screen's time passes: the payment screen waits on its own timers (delay) on the main thread. */
    private fun waitFor(what: String, seconds: Int = 30, condition: () -> Boolean) =
        Journey.waitFor(what, seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }
}
