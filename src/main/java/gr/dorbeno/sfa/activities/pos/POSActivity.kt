/*
 * Runs a card-payment screen that turns POSViewModel commands into launches of external payment
 * apps and hands each reply back to the view model. The companion builds the launching intents for
 * payment, void and refund. Each POSState drives which buttons, pickers and the installments field
 * are visible, and the buttons call back into the view model. executeCommand builds a deep-link
 * URI for the StartNBG* and StartViva* commands, or a SOFTPOS configuration intent for the
 * StartEPay* commands, and starts the matching app. Replies come back through onNewIntent or
 * onActivityResult, and a Finish command sets the activity result and closes the screen.
 */
package gr.dorbeno.sfa.activities.pos

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.pos.adapters.POSPayTypeAdapter
import gr.dorbeno.sfa.activities.pos.adapters.POSTypeAdapter
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.Finish
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartEPayPayment
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartEPayRefund
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartEPayVoid
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartNBGPayment
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartNBGRefund
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartNBGVoid
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartVivaPayment
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartVivaRefund
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.StartVivaVoid
import gr.dorbeno.sfa.activities.pos.model.POSAction
import gr.dorbeno.sfa.activities.pos.model.POSConstants
import gr.dorbeno.sfa.activities.pos.model.POSState
import gr.dorbeno.sfa.activities.pos.viewmodels.POSViewModel
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.toDecimalString
import gr.dorbeno.sfa.utils.log.LogCat

/**
 * Implements TextWatcher only to re-check the installments field on every edit; the listener is
 * attached in setUpListeners.
 */
class POSActivity : CoreActivity<POSViewModel>(), TextWatcher {

    companion object {
        /**
         * Intent extra keys. The factories below write ACTION, ID and the amounts; void adds
         * VOID_ID, and refund adds REFUND_ID, while both add PROVIDER and WEB_PROVIDER. RESULT is
         * the key of the extra put on the reply intent when a Finish command reports success.
         */
        const val ID = "id"
        const val VOID_ID = "void_id"
        const val REFUND_ID = "refund_id"
        const val PROVIDER = "provider"
        const val NET_AMOUNT = "net_amount"
        const val VAT_AMOUNT = "vat_amount"
        const val TOTAL_AMOUNT = "total_amount"
        const val WEB_PROVIDER = "web_provider"
        const val ACTION = "pos_action"
        const val PAYLOAD = "payload"
        const val RESULT = "pos_result"

        /**
         * Request codes for the three e-pay launches. They must stay distinct, because
         * onActivityResult forwards a reply only when its code is one of these three.
         */
        private const val E_PAY_PAYMENT_CODE = 12312
        private const val E_PAY_VOID_CODE = 12311
        private const val E_PAY_REFUND_CODE = 12315

        /**
         * Builds the intent for a new payment with the net, VAT and total amounts as Int values.
         * ACTION holds POSAction.Payment.toString(). PAYLOAD is added only when a bundle is given,
         * so it may be absent from the intent.
         */
        fun payment(context: Context, id: String, netAmount: Int, vatAmount: Int, totalAmount: Int, payload: Bundle? = null): Intent = Intent(context, POSActivity::class.java).apply {
            putExtra(ACTION, POSAction.Payment.toString())
            putExtra(ID, id)
            putExtra(NET_AMOUNT, netAmount)
            putExtra(VAT_AMOUNT, vatAmount)
            putExtra(TOTAL_AMOUNT, totalAmount)
            payload?.let { putExtra(PAYLOAD, it) }
        }

        /**
         * Builds the intent for voiding a transaction. Only the amount is carried, under
         * TOTAL_AMOUNT with no net or VAT split, together with the id to void, the provider number
         * and the web flag.
         */
        fun void(context: Context, documentId: String, voidId: String, amount: Int, provider: Int, web: Boolean, payload: Bundle? = null): Intent =
                Intent(context, POSActivity::class.java).apply {
                    putExtra(ACTION, POSAction.Void.toString())
                    putExtra(ID, documentId)
                    putExtra(VOID_ID, voidId)
                    putExtra(PROVIDER, provider)
                    putExtra(WEB_PROVIDER, web)
                    putExtra(TOTAL_AMOUNT, amount)
                    payload?.let { putExtra(PAYLOAD, it) }
                }

        /**
         * Builds the intent for a refund. It carries the same net/VAT/total split as a payment,
         * plus the refund id, the provider number and the web flag.
         */
        fun refund(context: Context, documentId: String, refundId: String, netAmount: Int, vatAmount: Int, totalAmount: Int, provider: Int, web: Boolean, payload: Bundle? = null): Intent =
                Intent(context, POSActivity::class.java).apply {
                    putExtra(ACTION, POSAction.Refund.toString())
                    putExtra(ID, documentId)
                    putExtra(NET_AMOUNT, netAmount)
                    putExtra(VAT_AMOUNT, vatAmount)
                    putExtra(TOTAL_AMOUNT, totalAmount)
                    putExtra(REFUND_ID, refundId)
                    putExtra(PROVIDER, provider)
                    putExtra(WEB_PROVIDER, web)
                    payload?.let { putExtra(PAYLOAD, it) }
                }
    }

    override val layout: Int = R.layout.activity_pos
    override val vmClass: Class<POSViewModel> = POSViewModel::class.java

    /**
     * Views are looked up lazily on first access, so none may be touched before the layout has
     * been inflated.
     */
    private val message: TextView by lazy { findViewById<TextView>(R.id.message) }
    private val progress: ProgressBar by lazy { findViewById<ProgressBar>(R.id.progress) }
    private val providers: RecyclerView by lazy { findViewById<RecyclerView>(R.id.providers) }
    private val paymentTypes: RecyclerView by lazy { findViewById<RecyclerView>(R.id.payment_types) }
    private val installments: EditText by lazy { findViewById<EditText>(R.id.installments) }
    private val confirm: Button by lazy { findViewById<Button>(R.id.confirm) }
    private val cancel: Button by lazy { findViewById<Button>(R.id.cancel) }
    private val retry: Button by lazy { findViewById<Button>(R.id.retry) }
    private val exit: Button by lazy { findViewById<Button>(R.id.exit) }
    private val select: Button by lazy { findViewById<Button>(R.id.select) }

    /**
     * Each adapter gets a selection callback, so every change of the chosen provider or payment
     * type re-evaluates whether the select button is enabled.
     */
    private val typeAdapter: POSTypeAdapter by lazy {
        POSTypeAdapter(::typeSelectionChanged)
    }
    private val payTypeAdapter: POSPayTypeAdapter by lazy {
        POSPayTypeAdapter(translator, ::payTypeSelectionChanged)
    }

    override fun initializeView(state: Bundle?) {
        // We don't want the action bar here
        supportActionBar?.hide()
        // All labels are set here through getString with literal text, replacing whatever the
        // layout declares. This waiting message stays until the first state update overwrites or
        // hides it.
        message.text = getString("Παρακαλώ περιμένετε όσο προετοιμάζουμε την συσκευή POS")
        retry.text = getString("Νέα Προσπάθεια")
        exit.text = getString("Έξοδος")
        select.text = getString("Επιλογή")
        cancel.text = getString("Ακύρωση")
        confirm.text = getString("Συνέχεια")
        providers.adapter = typeAdapter
        paymentTypes.adapter = payTypeAdapter
    }

    override fun setUpListeners() {
        installments.addTextChangedListener(this)
        // One select button serves all three pickers, and the first visible one in the order
        // installments, providers, payment types receives the choice. Installments text that is
        // not a whole number reaches the view model as null. With no provider or payment type
        // selected, the click does nothing.
        select.setOnClickListener {
            when {
                installments.isVisible -> {
                    hideKeyboard()
                    // The keyboard is hidden before the value is submitted, since the next state
                    // may hide the field it was typing into.
                    vm.installmentsSelected(installments.text.toString().toIntOrNull())
                }
                providers.isVisible -> typeAdapter.selected?.let { vm.typeSelected(it) }
                paymentTypes.isVisible -> payTypeAdapter.selected?.let { vm.paymentTypeSelected(it) }
            }
        }
        // Exit and the system back key (onBackPressed) both go through vm.backPressed.
        exit.setOnClickListener {
            vm.backPressed()
        }
        retry.setOnClickListener {
            vm.retry()
        }
        cancel.setOnClickListener {
            vm.cancel()
        }
        // Confirm is shown only while state.confirm is set, and it always reports a confirmed
        // void.
        confirm.setOnClickListener {
            vm.confirmedVoid()
        }
    }

    override fun setUpObservers(viewModel: POSViewModel) {
        super.setUpObservers(viewModel)
        // Every POSState emission is rendered by updateState.
        observe(viewModel.state, ::updateState)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, so it also runs when an external payment
        // app hands control back to this screen.
        vm.resumed()
    }

    /**
     * Returns true for each recognised POS command and false for any other. Every Start* branch
     * catches any Throwable, including the one startActivity throws when no app handles the URI or
     * action, and passes it to vm.errorStart instead of crashing.
     */
    override fun executeCommand(cmd: ScreenCommand): Boolean {
        return when (cmd) {
            is StartNBGPayment -> {
                try {
                    // Placeholders are swapped with plain String.replace, which replaces every
                    // occurrence. TOTAL_AMOUNT appears twice, so Amount and totalAmount always get
                    // the same text. Values go in without URL encoding, so each must already be
                    // valid inside a query string.
                    val url = "nbgpaytxn://request/v2?Amount=TOTAL_AMOUNT&appId=gr.dorbeno.sfa&callback=sfa://result&uid=PAYMENT_ID&providerName=EpsilonNet&signature=SIG" +
                               "&mark=0&signatureTimestamp=TIMESTAMP&netAmount=NET_AMOUNT&vatAmount=VAT_AMOUNT&totalAmount=TOTAL_AMOUNT" +
                               "&tid=TERMINAL&TxnType=0&CurrencyCode=EUR"
                    // Installments are appended only when positive: 6 adds &Instalments=6, while 0
                    // adds nothing.
                    val finalUrl = url.replace("SIG", cmd.sig)
                                   .replace("NET_AMOUNT", cmd.netAmount.toDecimalString())
                                   .replace("VAT_AMOUNT", cmd.vatAmount.toDecimalString())
                                   .replace("TOTAL_AMOUNT", cmd.totalAmount.toDecimalString())
                                   .replace("PAYMENT_ID", cmd.id.toString())
                                   .replace("TERMINAL", cmd.terminal)
                                   .replace("TIMESTAMP", cmd.timestamp)
                                   .plus(if (cmd.installments > 0) "&Instalments=INSTALLMENTS".replace("INSTALLMENTS", cmd.installments.toString()) else "")
                    val uri = Uri.parse(finalUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    LogCat.log { "-->Action start called with ${intent.data}" }
                    // Assigning flags replaces any earlier ones, and then EXCLUDE_FROM_RECENTS is
                    // added. The payment app therefore starts in a new task and stays out of the
                    // recent-apps list.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivity(intent)
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }
                true
            }
            is StartNBGVoid -> {
                try {
                    // A void needs only the original transaction identifier and this payment's
                    // uid. The three request types differ in TxnType: 0 for payment, 10 here and 1
                    // for refund.
                    val finalUrl = ("nbgpaytxn://request/v2?OriginalIdentifier=VOID_ID" +
                                    "&uid=PAYMENT_ID&appId=gr.dorbeno.sfa" +
                                    "&callback=sfa://result&TxnType=10")
                        .replace("VOID_ID", cmd.voidId)
                        .replace("PAYMENT_ID", cmd.id.toString())
                        .replace("TOTAL_AMOUNT", (cmd.amount / 100.0).toString())
                    val uri = Uri.parse(finalUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    LogCat.log { "-->Action start called with ${intent.data}" }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivity(intent)
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }
                true
            }
            is StartNBGRefund -> {
                try {
                    // The amount, batch number, auth code and id are already strings in this
                    // command, so they are inserted unchanged.
                    val finalUrl = ("nbgpaytxn://request/v2?" +
                                    "Amount=TOTAL_AMOUNT&batchNumber=BATCH_NO&authCode=AUTH_CODE" +
                                    "&uid=PAYMENT_ID&appId=gr.dorbeno.sfa" +
                                    "&callback=sfa://result&TxnType=1&CurrencyCode=EUR")
                        .replace("TOTAL_AMOUNT", cmd.amount)
                        .replace("BATCH_NO", cmd.batchNo)
                        .replace("AUTH_CODE", cmd.authCode)
                        .replace("PAYMENT_ID", cmd.id)
                    val uri = Uri.parse(finalUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    LogCat.log { "-->Action start called with ${intent.data}" }
                    LogCat.log { "-->Action intent is $intent" }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivity(intent)
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }
                true
            }
            is StartVivaPayment -> {
                try {
                    // The amount and id are inserted with toString, so the raw Int amount goes
                    // into the URL, whereas the NBG payment and e-pay branches format it with
                    // toDecimalString. ISV_amount and ISV_currencyCode are fixed in the template.
                    var targetUrl = "vivapayclient://pay/v1?appId=gr.dorbeno.sfa&action=sale" +
                                    "&ISV_amount=0&ISV_clientId=CLIENT_ID&ISV_clientSecret=CLIENT_SECRET&ISV_currencyCode=978" +
                                    "&ISV_sourceCode=SOURCE_CODE&clientTransactionId=PAYMENT_ID&amount=TOTAL_AMOUNT" +
                                    "&show_receipt=true&show_transaction_result=true" +
                                    "&show_rating=true&callback=sfa://viva_pay" +
                                    "&aadeProviderSignatureData=SDATA&aadeProviderSignature=SIG&aadeProviderId=104" +
                                    "&paymentMethod=PAY_TYPE"
                    // Positive installments append two parameters, for example 3 gives
                    // &withInstallments=true&preferredInstallments=3; zero or less appends
                    // nothing.
                    targetUrl = targetUrl.replace("SIG", cmd.sig)
                                .replace("SDATA", cmd.sigData)
                                .replace("TOTAL_AMOUNT", cmd.amount.toString())
                                .replace("PAYMENT_ID", cmd.id.toString())
                                .replace("CLIENT_ID", cmd.ISVClientId)
                                .replace("CLIENT_SECRET", cmd.ISVClientSecret)
                                .replace("PAY_TYPE", cmd.paymentType)
                                .replace("SOURCE_CODE", cmd.ISVSourceCode)
                                .plus(if (cmd.installments > 0) "&withInstallments=true&preferredInstallments=INSTALLMENTS".replace("INSTALLMENTS", cmd.installments.toString()) else "")
                    val uri = Uri.parse(targetUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // The client secret is masked in the log
                    LogCat.log { "-->Action start called with ${intent.dataString?.replace(Regex("ISV_clientSecret=[^&]*"), "ISV_clientSecret=***")}" }
                    LogCat.log { "-->Action intent is $intent" }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    if (SFAApplication.inEmulator()) {
                        // Test Intent simulating the payment app's callback
                        val testUri = Uri.parse("sfa://viva_pay?ISV_amount=0" +
                                                "&ISV_clientId=" + cmd.ISVClientId +
                                                "&ISV_sourceCode=" + cmd.ISVSourceCode +
                                                "&ISV_clientSecret=" +
                                                cmd.ISVClientSecret +
                                                "&status=success" +
                                                "&message=Transaction successful" + //status message
                                                "&action=sale" + //Transaction Type
                                                "&clientTransactionId=" + cmd.id +
                                                "&amount=" +
                                                cmd.amount +
                                                "&rrn=412908083609" +
                                                "&verificationMethod=CONTACTLESS - NO CVM" +
                                                "&cardType=Visa Debit" +
                                                "&accountNumber=441029******2222" +
                                                "&referenceNumber=RN11111" +
                                                "&authorisationCode=083609" +
                                                "&tid=16006011" +
                                                "&orderCode=4129116377006011" +
                                                "&transactionDate=2024-05-08T11:32:08.2732188+03:00" +
                                                "&transactionId=bba58b4c-e94f-40e1-88cd-41dcd15f6179" +
                                                "&paymentMethod=CARD_PRESENT" +
                                                "&shortOrderCode=4129116377" +
                                                "&aadeTransactionId=116412908083609083609" +
                                                "&sourceCode=6246")
                        val testIntent = Intent(Intent.ACTION_VIEW, testUri)
                        // A Handler created without a looper binds to the current thread's looper,
                        // so the delayed call runs on the thread that executed the command.
                        Handler().postDelayed({ vm.handleIntent(testIntent) }, 1000L)
                    } else {
                        startActivity(intent)
                    }
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }
                true
            }
            is StartVivaVoid -> {
                try {
                    // Void and refund build the same cancel request with action=cancel. They
                    // differ only in the callback path and in which command field fills the id
                    // placeholder.
                    val targetUrl = ("vivapayclient://pay/v1?appId=gr.dorbeno.sfa" +
                                     "&action=cancel&VOID_ID" +
                                     "&callback=sfa://viva_void" +
                                     "&aadeProviderSignatureData=SDATA&aadeProviderSignature=SIG&aadeProviderId=104")
                        .replace("SIG", cmd.sig)
                        .replace("SDATA", cmd.sigData)
                        .replace("VOID_ID", cmd.voidId)
                    val uri = Uri.parse(targetUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    LogCat.log { "-->Action start called with ${intent.data}" }
                    LogCat.log { "-->Action intent is $intent" }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    if (SFAApplication.inEmulator()) {
                        // The emulator stub for a void reports only status=success, with no
                        // transaction details.
                        val testUri = Uri.parse("sfa://viva_void?status=success")
                        val testIntent = Intent(Intent.ACTION_VIEW, testUri)
                        Handler().postDelayed({ vm.handleIntent(testIntent) }, 1000L)
                    } else {
                        startActivity(intent)
                    }
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }
                true
            }
            is StartVivaRefund -> {
                try {
                    val targetUrl = ("vivapayclient://pay/v1?appId=gr.dorbeno.sfa" +
                                     "&action=cancel&REFUND_ID" +
                                     "&callback=sfa://viva_refund" +
                                     "&aadeProviderSignatureData=SDATA&aadeProviderSignature=SIG&aadeProviderId=104")
                        .replace("SIG", cmd.sig)
                        .replace("SDATA", cmd.sigData)
                        .replace("REFUND_ID", cmd.refundId)
                    val uri = Uri.parse(targetUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    LogCat.log { "-->Action start called with ${intent.data}" }
                    LogCat.log { "-->Action intent is $intent" }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    // The emulator stub echoes refundId as clientTransactionId, and every other
                    // field is a fixed sample value.
                    if (SFAApplication.inEmulator()) {
                        // Test Intent simulating the payment app's callback
                        val testUri = Uri.parse("sfa://viva_refund?&status=success" +
                                               "&message=Transaction successful" + //status message
                                               "&action=sale" + //Transaction Type
                                               "&clientTransactionId=" + cmd.refundId +
                                               "&rrn=412908083609" +
                                               "&verificationMethod=CONTACTLESS - NO CVM" +
                                               "&cardType=Visa Debit" +
                                               "&accountNumber=441029******2222" +
                                               "&referenceNumber=RN11111" +
                                               "&authorisationCode=083609" + //Approval Code
                                               "&tid=16006011" +
                                               "&orderCode=4129116377006011" +
                                               "&transactionDate=2024-05-08T11:32:08.2732188+03:00" +
                                               "&transactionId=bba58b4c-e94f-40e1-88cd-41dcd15f6179" +
                                               "&paymentMethod=CARD_PRESENT" +
                                               "&shortOrderCode=4129116377" +
                                               "&aadeTransactionId=116412908083609083609" +
                                               "&sourceCode=6246")
                        val testIntent = Intent(Intent.ACTION_VIEW, testUri)
                        Handler().postDelayed({ vm.handleIntent(testIntent) }, 1000L)
                    } else {
                        startActivity(intent)
                    }
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }

                true
            }

            //e-pay
            is StartEPayPayment -> {
                try {
                    // The template comes from POSConstants.E_PAY_PAY. ORDER_ID is filled from
                    // cmd.id and PAYMENT_ID from cmd.paymentId. A zero VAT amount is written as
                    // plain 0 rather than through toDecimalString, and the other strings are
                    // inserted as they stand.
                    val config = POSConstants.E_PAY_PAY.replace("TOTAL_AMOUNT", cmd.totalAmount.toDecimalString())
                            .replace("ORDER_ID", cmd.id.toString())
                            .replace("PAYMENT_ID", cmd.paymentId)
                            .replace("NET_AMOUNT", cmd.netAmount.toDecimalString())
                            .replace("VAT_AMOUNT", if (cmd.vatAmount == 0) "0" else cmd.vatAmount.toDecimalString())
                            .replace("TERMINAL", cmd.terminalId)
                            .replace("PROVIDER", cmd.providerId)
                            .replace("TIMESTAMP", cmd.timestamp)
                            .replace("PAY_TYPE", cmd.paymentType)
                            .replace("SIG", cmd.signature)
                    // The e-pay app is reached through its SOFTPOS action, with the filled
                    // configuration as a string extra. It answers through onActivityResult under
                    // E_PAY_PAYMENT_CODE rather than through a deep-link callback.
                    val epayIntent = Intent("gr.epayworldwide.softpos.SOFTPOS")
                    epayIntent.putExtra("gr.epayworldwide.softpos.CONFIGURATION", config)
                    startActivityForResult(epayIntent, E_PAY_PAYMENT_CODE)
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }

                true
            }
            is StartEPayVoid -> {
                try {
                    // Only the void id and the amount are filled in, and the amount goes through
                    // toDecimalString like the payment amounts.
                    val config = POSConstants.E_PAY_VOID.replace("VOID_ID", cmd.voidId)
                            .replace("TOTAL_AMOUNT", cmd.amount.toDecimalString())
                    val epayIntent = Intent("gr.epayworldwide.softpos.SOFTPOS")
                    epayIntent.putExtra("gr.epayworldwide.softpos.CONFIGURATION", config)
                    startActivityForResult(epayIntent, E_PAY_VOID_CODE)
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }

                true
            }
            is StartEPayRefund -> {
                try {
                    // The refund amount is already a string and is inserted unchanged.
                    val config = POSConstants.E_PAY_REFUND.replace("TOTAL_AMOUNT", cmd.amount)
                            .replace("REFUND_ID", cmd.refundId)
                    val epayIntent = Intent("gr.epayworldwide.softpos.SOFTPOS")
                    epayIntent.putExtra("gr.epayworldwide.softpos.CONFIGURATION", config)
                    startActivityForResult(epayIntent, E_PAY_REFUND_CODE)
                } catch (e: Throwable) {
                    vm.errorStart(e)
                }

                true
            }
            //end e-pay

            is Finish -> {
                // On success the caller gets RESULT_OK with cmd.result under RESULT. On failure an
                // optional message is toasted and RESULT_CANCELED is set. finish() runs in both
                // cases, so a Finish command always closes the screen.
                if (cmd.success) {
                    setResult(RESULT_OK, Intent().putExtra(RESULT, cmd.result))
                } else {
                    cmd.message?.let { showToast(it) }
                    setResult(RESULT_CANCELED)
                }
                finish()
                true
            }
            else -> false
        }
    }

    /**
     * Renders each POSState in full: every widget's visibility is set again, so nothing carries
     * over from the previous state.
     */
    private fun updateState(state: POSState) {
        confirm.isVisible = state.confirm
        message.text = state.message
        // A blank message hides the text view instead of showing an empty line.
        message.isVisible = state.message.isNotBlank()
        cancel.isVisible = state.cancel
        retry.isVisible = state.retry
        progress.isVisible = state.progress
        exit.isVisible = state.exit
        providers.isVisible = state.providers.isNotEmpty()
        paymentTypes.isVisible = state.showPayType
        // A non-null installments value both shows the field and prefills it. selectAll makes the
        // first keystroke replace the suggested number.
        installments.isVisible = state.installments != null
        state.installments?.let {
            installments.setText(it.toString())
            installments.selectAll()
        }
        // Select is shown whenever any picker is visible. Its enabled state is recomputed from the
        // first visible picker in the order providers, installments, payment types. For
        // installments, onTextChanged is called directly; its arguments do not matter, because it
        // reads the field itself.
        if (providers.isVisible || installments.isVisible || paymentTypes.isVisible) {
            select.isVisible = true
            if (providers.isVisible) {
                typeSelectionChanged()
            } else if (installments.isVisible) {
                onTextChanged(null, 0, -1, 0)
            } else if (paymentTypes.isVisible) {
                payTypeSelectionChanged()
            }
        } else {
            select.isVisible = false
        }
        // Providers are pushed to the adapter only while the list is shown. clearSelected is
        // called on the payment-type adapter each time that list is shown.
        if (providers.isVisible) {
            typeAdapter.setProviders(state.providers)
        }
        if (paymentTypes.isVisible) {
            payTypeAdapter.clearSelected()
        }
    }

    /**
     * Enables select only while a provider is chosen; POSTypeAdapter also calls this as its change
     * callback.
     */
    internal fun typeSelectionChanged() {
        select.isEnabled = typeAdapter.selected != null
    }

    /**
     * Enables select only while a payment type is chosen; POSPayTypeAdapter also calls this as its
     * change callback.
     */
    internal fun payTypeSelectionChanged() {
        select.isEnabled = payTypeAdapter.selected != null
    }

    /**
     * super is not called, so the back key never closes the screen by itself, and the view model
     * decides what back does.
     */
    override fun onBackPressed() {
        vm.backPressed()
    }

    /**
     * Handles an intent delivered to the running activity, for example a callback URI. It logs the
     * URI and every extra as [key]=value joined by |, then forwards the intent to vm.handleIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LogCat.log { "New Intent:" }
        LogCat.log { "-Uri: ${intent.data?.toString() ?: "null"}" }
        LogCat.log { "-Extras: ${intent.extras?.let { extras -> extras.keySet().joinToString("|") { "[" + it + "]=" + extras.get(it).toString() } } ?: "null"}" }
        vm.handleIntent(intent)
    }

    /**
     * Replies for other request codes are left to super. E-pay replies go to vm.handleResult
     * whatever the result code, and data may be null when the e-pay app returns no intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Only validate and process message if it is one of the POS Results
        if (requestCode in arrayOf(E_PAY_PAYMENT_CODE, E_PAY_VOID_CODE, E_PAY_REFUND_CODE)) {
            vm.handleResult(data)
        }
    }

    /**
     * Enables select only for a whole number of zero or more. For example, 3 and 0 enable it,
     * while an empty field, 2.5 or -1 yield null or a negative and disable it.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val inst = installments.text.toString().toIntOrNull()
        select.isEnabled = inst != null && (inst >= 0)
    }

    /**
     * The other two TextWatcher callbacks are required by the interface and do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
