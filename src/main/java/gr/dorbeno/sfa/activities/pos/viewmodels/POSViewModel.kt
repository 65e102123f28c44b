/*
 * Runs a card-terminal payment screen. It reads a payment, void or refund request from the
 * launching Intent's extras, checks it, and takes the user through the choice of provider,
 * installments and payment type. It then either polls a web request or posts a command that starts
 * a terminal app. Screen progress goes out through _state, while one-off actions such as starting
 * a provider app or closing the screen go out through the inherited command channel. Each reply
 * becomes a POSResponse that is saved under actionKey before Finish is posted, and every start
 * path first looks up a saved response under the same key. tokenData, paymentId and the cancel
 * flag connect the start of a request to the handling of its reply.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.pos.commands.POSScreenCommand.*
import gr.dorbeno.sfa.activities.pos.model.POSAction
import gr.dorbeno.sfa.activities.pos.model.POSPaymentType
import gr.dorbeno.sfa.activities.pos.model.POSProvider
import gr.dorbeno.sfa.activities.pos.model.POSResponse
import gr.dorbeno.sfa.activities.pos.model.POSState
import gr.dorbeno.sfa.activities.pos.model.POSState.*
import gr.dorbeno.sfa.activities.pos.model.POSType
import gr.dorbeno.sfa.activities.pos.model.parseTimestamp
import gr.dorbeno.sfa.data.repos.POSRepository
import gr.dorbeno.sfa.data.repos.entities.TokenData
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.toLower
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.apache.commons.lang3.time.FastDateFormat
import org.json.JSONObject

/**
 * Built from the launching Intent. A null Intent, or one without extras, leaves action null, so
 * init reports InvalidIntent. runInit is only passed on to CoreViewModel.
 */
class POSViewModel(
    application: Application,
    repo: POSRepository,
    intent: Intent?,
    runInit: Boolean = true
) : CoreViewModel<POSRepository>(application, repo, runInit) {
    /**
     * Starts as Preparing. The screen also stays in Preparing when action matches none of init's
     * branches, because no other state is posted then.
     */
    internal val _state = MutableLiveData<POSState>(POSState.Preparing)
    val state: LiveData<POSState> = _state

    /**
     * Blank when the id is missing. init rejects a blank docId for all three actions.
     */
    private val docId = intent?.extras?.getString("id") ?: ""
    private val action = intent?.extras?.getString("pos_action")?.let { POSAction.fromValue(it) }
    /**
     * Bundle.getInt returns 0 for an absent key, so a missing "provider" still goes through
     * fromValue(0). provider is null here only when there are no extras at all.
     */
    private val provider = intent?.extras?.let { POSProvider.fromValue(it.getInt("provider")) }
    /**
     * getBoolean returns false for an absent key, so web is null only when extras are missing. The
     * web == null checks in init only catch that case.
     */
    private val web = intent?.extras?.getBoolean("web_provider")
    private val payload = intent?.extras?.getBundle("payload")
    /**
     * The amounts are -1 without extras and 0 when their key is absent. Either value fails the > 0
     * checks on net and total, but vat only needs to be >= 0, so a missing vat key passes as 0.
     */
    private val net = intent?.extras?.getInt("net_amount") ?: -1
    private val vat = intent?.extras?.getInt("vat_amount") ?: -1
    private val total = intent?.extras?.getInt("total_amount") ?: -1
    /**
     * Pipe-separated string. The refund senders split it on '|' and take fixed positions from it.
     */
    private val refundId = intent?.extras?.getString("refund_id")
    /**
     * Pipe-separated string. confirmedVoid and the cancel-message paths take its first, middle or
     * last segment.
     */
    internal val voidId = intent?.extras?.getString("void_id")

    /**
     * Identifies this request for the saved-response lookup. Null parts are appended as the text
     * "null", so with docId "D1", no provider, web, voidId or refundId, and amounts 1000/240/1240,
     * the key ends in "|D1|null|null|null|null|1000|240|1240".
     */
    private val actionKey: String by lazy {
        StringBuilder().run {
            append(action?.toString())
            append('|')
            append(docId)
            append('|')
            append(provider?.value)
            append('|')
            append(web?.let { if (it) 1 else 0 })
            append('|')
            append(voidId)
            append('|')
            append(refundId)
            append('|')
            append(net)
            append('|')
            append(vat)
            append('|')
            append(total)
            toString()
        }
    }

    /**
     * The user's choices, kept across the separate selection callbacks. installments starts at 0,
     * and that value is offered as the preset in SelectInstallments.
     */
    private var type: POSType? = null
    private var installments = 0
    private var paymentType: POSPaymentType? = null
    /**
     * Fetched at most once per request path and then reused by later retries and by the result
     * handlers. The Viva paths add sigData to it after building that string.
     */
    internal var tokenData: TokenData? = null
    /**
     * Created once per view model instance. It goes into the app start commands and becomes the
     * second field of the responses built from app replies.
     */
    internal var paymentId = UUID.randomUUID()
    /**
     * Not null only while one of the polling loops runs. cancel() relies on this to choose between
     * stopping the loop and posting Cancelled directly.
     */
    private var cancel: AtomicBoolean? = null
    private var resumeJob: Job? = null

    /**
     * The branches are checked in order, so each action's parameter check comes before its start
     * call. An action that fails its check posts InvalidIntent and never starts.
     */
    init {
        when {
            action == null -> _state.postValue(InvalidIntent("Δεν λήφθηκε εντολή"))
            // A payment needs positive net and total, a non-negative vat and a docId. Provider and
            // web are not needed because the provider is chosen later.
            action == POSAction.Payment && (total <= 0 || vat < 0 || net <= 0 || docId.isBlank()) -> _state.postValue(
                InvalidIntent("Λάθος παράμετροι εντολής πληρωμής")
            )

            action == POSAction.Payment -> startPayment()

            // A void needs provider, web and voidId from the intent, because confirmedVoid chooses
            // its path from these values.
            action == POSAction.Void && (total <= 0 || provider == null || web == null || voidId.isNullOrBlank() || docId.isBlank()) -> _state.postValue(
                InvalidIntent("Λάθος παράμετροι εντολής ακύρωσης")
            )

            action == POSAction.Void -> startVoid()

            // A refund needs both the payment amounts and the void-style provider data, plus a
            // refundId.
            action == POSAction.Refund && (total <= 0 || vat < 0 || net <= 0 || provider == null || web == null || docId.isBlank() || refundId.isNullOrBlank()) -> _state.postValue(
                InvalidIntent("Λάθος παράμετροι εντολής επιστροφής")
            )

            action == POSAction.Refund -> startRefund()
        }
    }

    /**
     * Entry point for payments, also called by retry. It ends in one of three ways: a saved
     * response finishes the screen, a provider fetch failure gives ErrorStartPOS, or the flow
     * continues into provider selection.
     */
    private fun startPayment() {
        viewModelScope.launch {
            _state.postValue(Preparing)
            delay(200)
            // A saved response under the same key means this exact request already completed, so
            // no new charge is started.
            val cached = repo.getResponseFor(POSAction.Payment, actionKey)
            if (cached != null) {
                // The saved response carries the payload of the earlier intent, so it is replaced
                // with the current one before finishing.
                command.postValue(Finish(true, cached.copy(payload = payload)))
                return@launch
            }
            val providers = try {
                // Keeps web providers and app providers whose app is installed. getOrThrow sends a
                // failed fetch to the catch block below.
                repo.getProviders().getOrThrow.filter { it.isWeb || repo.isProviderAppInstalled(it.provider) }
            } catch (ex: Throwable) {
                reportError(ex, true)
                _state.postValue(ErrorStartPOS(ex.message ?: ""))
                return@launch
            }
            when {
                providers.isEmpty() -> _state.postValue(NoPOSApp)
                // With exactly one usable provider the selection screen is skipped and the flow
                // continues as if the user had picked it.
                providers.size == 1 -> typeSelected(providers.first())
                else -> _state.postValue(SelectApplication(providers))
            }
        }
    }

    /**
     * Called by the UI or by startPayment. EPay skips the installment step and goes on with 0
     * installments.
     */
    fun typeSelected(type: POSType) {
        this.type = type
        when (type.provider) {
            POSProvider.EPay -> installmentsSelected(0)
            else -> _state.postValue(SelectInstallments(installments))
        }
    }

    /**
     * Does nothing if no type was chosen or the count is null. Web, Viva and EPay providers ask
     * for a payment type next; all other providers continue as Card.
     */
    fun installmentsSelected(installments: Int?) {
        val type = this.type ?: return
        installments ?: return
        this.installments = installments
        when {
            type.isWeb || type.provider == POSProvider.Viva || type.provider == POSProvider.EPay -> _state.postValue(SelectPaymentType)
            else -> paymentTypeSelected(POSPaymentType.Card)
        }
    }

    /**
     * The installment count and type are read before launching, so the coroutine works with the
     * values current at this call.
     */
    fun paymentTypeSelected(payType: POSPaymentType) {
        val type = this.type ?: return
        val installments = this.installments
        this.paymentType = payType
        viewModelScope.launch {
            if (type.isWeb) {
                // Web requests get at least one installment, so a choice of 0 is sent as 1.
                sendWebRequest(type.provider, installments.coerceAtLeast(1), null, payType)
            } else {
                sendAppPaymentRequest(tokenData, type.provider, installments, payType)
            }
        }
    }

    /**
     * Shared by web payments and web refunds. A non-null refundId marks a refund. Any failure,
     * including an error from the status poll, ends in ErrorWebPOS.
     */
    private suspend fun sendWebRequest(provider: POSProvider, installments: Int, refundId: String?, payType: POSPaymentType?) {
        val isRefund = refundId != null
        try {
            _state.postValue(Working)
            val response = repo.askPayment(
                repo.loadWebData(
                    docId,
                    net,
                    vat,
                    total,
                    provider,
                    installments,
                    refundId,
                    payType
                ).getOrThrow
            )
            // An error reply from the request call is rethrown, so its message reaches ErrorWebPOS
            // through the catch block below.
            if (response.hasError) throw Throwable(response.errorMessage)
            val requestId = response.value
            LogCat.log { "Web pos request: $requestId" }
            cancel = AtomicBoolean(false)
            var result: String? = null
            // Polls every 500 ms until the status carries data or cancel() sets the flag. A status
            // error stops the loop at once by throwing.
            while (result == null && cancel?.get() == false) {
                delay(500)
                val status = repo.getStatusFor(requestId)
                LogCat.log { "Received Web POS Status : $status" }
                if (status.hasError) throw Throwable(status.errorMessage)
                result = status.getOrNull()?.data
            }
            // Cleared so that a later cancel() posts Cancelled directly instead of setting a flag
            // that nothing reads.
            cancel = null
            // A null result here means the loop ended through the cancel flag, not through a
            // reply.
            if (result == null) {
                _state.postValue(Cancelled)
                return
            }
            val json = JSONObject(result)
            val transactionId = json.getString("TransactionId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "TransactionId"))
            val cardNo = json.getString("CardNo") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "CardNo"))
            val transactionDate = json.getString("TransactionDate") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "TransactionDate"))
            val eftTransId = json.getString("EftTransId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "EftTransId"))
            val tradeId = json.getString("TradeEntryId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "TradeEntryId"))
            val efpId = json.getString("EfPIID") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "EfPIID"))
            val workpostId = json.getString("WorkpostId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "WorkpostId"))
            // Everything from the first dot on is dropped, so a time such as "T10:15:30.250"
            // becomes "T10:15:30".
            val date = if (transactionDate.contains("."))
                transactionDate.substringBefore('.')
            else
                transactionDate
            // A missing or non-numeric "Instalments" value gives 0. A "PaymentType" of 1 marks an
            // IRIS payment, and an absent value counts as 0.
            val installmentsCount = json.optString("Instalments")?.toIntOrNull() ?: 0
            val iris = json.optInt("PaymentType") == 1
            // The two reference fields after the web flag are null for refunds and IRIS payments.
            // Otherwise both hold eftTransId.
            val posResponse = POSResponse(
                transactionId,
                eftTransId,
                tradeId,
                date,
                cardNo,
                workpostId,
                efpId,
                provider.value,
                true,
                if (isRefund || iris) null else eftTransId,
                if (isRefund || iris) null else eftTransId,
                installmentsCount,
                payload,
                iris
            )
            // Saved before Finish, so a repeat of the same intent is answered from storage by the
            // cache lookups.
            repo.saveResponse(actionKey, posResponse)
            command.postValue(Finish(true, posResponse))
        } catch (ex: Throwable) {
            reportError(ex, true)
            _state.postValue(ErrorWebPOS(ex.message ?: ""))
        }
    }

    /**
     * Starts an app-based payment. It reuses tokenData when given one, otherwise it fetches a
     * token and stores it on the view model for the reply handlers.
     */
    private suspend fun sendAppPaymentRequest(tokenData: TokenData?, provider: POSProvider, installments: Int, payType: POSPaymentType?) {
        try {
            _state.postValue(Preparing)
            // Because let is inline, the return inside the lambda leaves sendAppPaymentRequest
            // itself. A failed token fetch therefore posts ErrorGetToken and stops here.
            val localTokenData = tokenData ?: repo.getToken(
                docId,
                net,
                vat,
                total,
                provider,
                false
            ).let { tokenResult ->
                if (tokenResult.hasError) {
                    reportError(tokenResult.error, true)
                    _state.postValue(ErrorGetToken(tokenResult.errorMessage))
                    return
                }
                this.tokenData = tokenResult.value
                tokenResult.value
            }
            LogCat.log { "Send app pos start $localTokenData" }
            _state.postValue(Working)
            when (localTokenData.provider) {
                POSProvider.Viva -> {
                    // Fields are joined with ';', and the second field is left empty. For receipt
                    // R1, parsed time T, amounts 1000/240/1240 and terminal X this gives
                    // "R1;;T;1240;1000;240;1240;X".
                    val sigData =
                        "${localTokenData.receiptId};;${POSProvider.Viva.parseTimestamp(localTokenData.timestamp)};${total};${net};${vat};${total};${localTokenData.terminal}"
                    // getOrThrow sends a failed fetch to the catch block below, which posts
                    // ErrorStartPOS.
                    val isvData = repo.getISVData(POSProvider.Viva.value, localTokenData.terminal).getOrThrow
                    // Saved on the stored token so that vivaPaymentResult can include sigData in
                    // the response it builds.
                    this.tokenData = this.tokenData?.copy(sigData = sigData)
                    LogCat.log { "Send app pos start [0] $isvData" }
                    command.postValue(
                        StartVivaPayment(
                            paymentId,
                            localTokenData.signature,
                            localTokenData.terminal,
                            sigData,
                            total,
                            isvData.clientId,
                            isvData.clientSecret,
                            isvData.sourceCode,
                            installments,
                            if (payType == POSPaymentType.Card) "CardPresent" else "IRIS"
                        )
                    )
                }

                // EPay is sent the timestamp as parsed for EPay. Card maps to "CONTACTLESS", and
                // every other payment type maps to "IRIS".
                POSProvider.EPay -> {
                    command.postValue(
                        StartEPayPayment(
                            paymentId,
                            localTokenData.receiptId,
                            net,
                            vat,
                            total,
                            total,
                            POSProvider.EPay.parseTimestamp(localTokenData.timestamp),
                            localTokenData.signature,
                            localTokenData.terminal,
                            "004",
                            if (payType == POSPaymentType.Card) "CONTACTLESS" else "IRIS"
                        )
                    )
                }

                // NBG is sent the installment count unchanged, so 0 is passed through here.
                POSProvider.NBG -> {
                    command.postValue(
                        StartNBGPayment(
                            paymentId,
                            localTokenData.signature,
                            localTokenData.terminal,
                            POSProvider.NBG.parseTimestamp(localTokenData.timestamp),
                            net,
                            vat,
                            total,
                            installments
                        )
                    )
                }

                is POSProvider.Other -> Unit
            }
        } catch (ex: Throwable) {
            reportError(ex, true)
            _state.postValue(ErrorStartPOS(ex.message ?: ""))
        }
    }

    /**
     * Finishes from a saved response when there is one. Otherwise it asks the user to confirm, and
     * the void is sent from confirmedVoid.
     */
    private fun startVoid() {
        viewModelScope.launch {
            val cached = repo.getResponseFor(POSAction.Void, actionKey)
            if (cached != null) {
                command.postValue(Finish(true, cached.copy(payload = payload)))
            } else {
                _state.postValue(AskConfirm)
            }
        }
    }

    /**
     * Also serves as the confirm handler for refunds, which it passes to startRefund(true). The
     * null checks only repeat what init already enforced for voids.
     */
    fun confirmedVoid() {
        if (action == POSAction.Refund) return startRefund(true)
        viewModelScope.launch {
            _state.postValue(Preparing)
            val safeProvider = provider ?: return@launch
            val safeWeb = web ?: return@launch
            val safeVoidId = voidId ?: return@launch
            _state.postValue(Working)
            when {
                safeWeb -> sendWebVoidRequest(safeVoidId, safeProvider)
                // NBG uses only the first segment of voidId, plus the total.
                safeProvider == POSProvider.NBG -> command.postValue(StartNBGVoid(paymentId, safeVoidId.substringBefore('|'), total))
                // The Viva void is given the first, last and middle segments, in that order. For
                // "a|b|c" that is a, c, b. A voidId without '|' gives the whole string for all
                // three.
                safeProvider == POSProvider.Viva -> command.postValue(
                    StartVivaVoid(
                        safeVoidId.substringBefore('|'),
                        safeVoidId.substringAfterLast('|'),
                        safeVoidId.substringAfter('|').substringBefore('|')
                    )
                )

                safeProvider == POSProvider.EPay -> {
                    _state.postValue(Working)
                    command.postValue(StartEPayVoid(safeVoidId.substringBefore('|'), total))
                }
            }
        }
    }

    /**
     * Set once the cancel-message step has started. Nothing here resets it, so every later retry
     * goes to sendCancelMessage.
     */
    private var app2appVoidFinished = false//Handling that in retry situations

    /**
     * Uses the same request-then-poll pattern as sendWebRequest. A successful void stores a
     * response that carries only the payload.
     */
    private suspend fun sendWebVoidRequest(voidId: String, provider: POSProvider) {
        try {
            _state.postValue(Working)
            val response = repo.askCancel(
                repo.loadWebCancelData(
                    docId,
                    voidId,
                    provider
                ).getOrThrow
            )
            if (response.hasError) throw Throwable(response.errorMessage)
            val requestId = response.value
            LogCat.log { "Web pos request: $requestId" }
            cancel = AtomicBoolean(false)
            var result: String? = null
            while (result == null && cancel?.get() == false) {
                delay(500)
                val status = repo.getStatusFor(requestId)
                LogCat.log { "Received Web POS Status : $status" }
                if (status.hasError) throw Throwable(status.errorMessage)
                result = status.getOrNull()?.data
            }
            cancel = null
            if (result == null) {
                _state.postValue(Cancelled)
                return
            }
            val posResponse = POSResponse(payload = payload)
            repo.saveResponse(actionKey, posResponse)
            command.postValue(Finish(true, posResponse))
        } catch (ex: Throwable) {
            reportError(ex, true)
            _state.postValue(ErrorWebPOS(ex.message ?: ""))
        }
    }

    /**
     * Without confirmed, it only checks the saved response and then asks for confirmation.
     * confirmedVoid and retry call it again with true to send the refund.
     */
    private fun startRefund(confirmed: Boolean = false) {
        viewModelScope.launch {
            try {
                _state.postValue(Preparing)
                val cached = repo.getResponseFor(POSAction.Refund, actionKey)
                if (cached != null) {
                    command.postValue(Finish(true, cached.copy(payload = payload)))
                    return@launch
                } else if (!confirmed) {
                    // The request is sent once the user confirms (confirmedVoid).
                    _state.postValue(AskConfirm)
                    return@launch
                }
                val safeProvider = provider ?: return@launch
                val safeWeb = web ?: return@launch
                val safeRefundId = refundId ?: return@launch
                when {
                    // A web refund is sent with 0 installments, unlike web payments, which raise
                    // the count to at least 1.
                    safeWeb -> sendWebRequest(safeProvider, 0, safeRefundId, null)
                    safeProvider == POSProvider.NBG -> sendNBGRefundRequest(safeRefundId, tokenData)
                    safeProvider == POSProvider.Viva -> sendVivaRefundRequest(safeRefundId, tokenData)
                    safeProvider == POSProvider.EPay -> sendEPayRefundRequest(safeRefundId, tokenData)
                }
            } catch (ex: Throwable) {
                reportError(ex, true)
                _state.postValue(ErrorStartPOS(ex.message ?: ""))
            }
        }
    }

    /**
     * Fetches or reuses the token the same way as the payment path. The signature string is
     * rebuilt in the same layout for the refund.
     */
    private suspend fun sendVivaRefundRequest(refundId: String, tokenData: TokenData?) {
        try {
            _state.postValue(Preparing)
            val localTokenData = tokenData ?: repo.getToken(
                docId,
                net,
                vat,
                total,
                POSProvider.Viva,
                false
            ).let { tokenResult ->
                if (tokenResult.hasError) {
                    reportError(tokenResult.error, true)
                    _state.postValue(ErrorGetToken(tokenResult.errorMessage))
                    return
                }
                this.tokenData = tokenResult.value
                tokenResult.value
            }
            LogCat.log { "Send app pos start $localTokenData" }
            val sigData = "${localTokenData.receiptId};;${POSProvider.Viva.parseTimestamp(localTokenData.timestamp)};${total};${net};${vat};${total};${localTokenData.terminal}"
            this.tokenData = this.tokenData?.copy(sigData = sigData)
            _state.postValue(Working)
            command.postValue(StartVivaRefund(refundId, localTokenData.signature, sigData))
        } catch (ex: Throwable) {
            reportError(ex, true)
            _state.postValue(ErrorStartPOS(ex.message ?: ""))
        }
    }

    /**
     * Obtains a token first, then splits refundId into four parts.
     */
    private suspend fun sendNBGRefundRequest(refundId: String, tokenData: TokenData?) {
        try {
            _state.postValue(Preparing)
            val localTokenData = tokenData ?: repo.getToken(
                docId,
                net,
                vat,
                total,
                POSProvider.NBG,
                false
            ).let { tokenResult ->
                if (tokenResult.hasError) {
                    reportError(tokenResult.error, true)
                    _state.postValue(ErrorGetToken(tokenResult.errorMessage))
                    return
                }
                this.tokenData = tokenResult.value
                tokenResult.value
            }
            LogCat.log { "Send app pos start $localTokenData" }
            // The four parts follow the layout that nbgPaymentResult builds:
            // id|amount|batch|authCode. For "u1|1240|7|A9" the refund gets u1, 1240, 7 and A9.
            val refData = refundId.split("|")
            val transId = refData.getOrNull(0) ?: "Λήφθηκε λάθος παράμετρος επιστροφής(id)"
            val amount = refData.getOrNull(1) ?: "Λήφθηκε λάθος παράμετρος επιστροφής(amount)"
            val batch = refData.getOrNull(2) ?: "Λήφθηκε λάθος παράμετρος επιστροφής(batch no)"
            val code = refData.getOrNull(3) ?: "Λήφθηκε λάθος παράμετρος επιστροφής(authCode)"
            _state.postValue(Working)
            command.postValue(StartNBGRefund(transId, amount, batch, code))
        } catch (ex: Throwable) {
            reportError(ex, true)
            _state.postValue(ErrorStartPOS(ex.message ?: ""))
        }
    }

    /**
     * Takes two parts from refundId, in the id|amount layout that ePayPaymentResult builds.
     */
    private suspend fun sendEPayRefundRequest(refundId: String, tokenData: TokenData?) {
        try {
            _state.postValue(Preparing)
            val localTokenData = tokenData ?: repo.getToken(
                docId,
                net,
                vat,
                total,
                POSProvider.EPay,
                false
            ).let { tokenResult ->
                if (tokenResult.hasError) {
                    reportError(tokenResult.error, true)
                    _state.postValue(ErrorGetToken(tokenResult.errorMessage))
                    return
                }
                this.tokenData = tokenResult.value
                tokenResult.value
            }
            LogCat.log { "Send app pos start $localTokenData" }
            val refData = refundId.split("|")
            val transId = refData.getOrNull(0) ?: "Λήφθηκε λάθος παράμετρος επιστροφής(id)"
            val amount = refData.getOrNull(1) ?: "Λήφθηκε λάθος παράμετρος επιστροφής(amount)"
            _state.postValue(Working)
            command.postValue(StartEPayRefund(transId, amount))
        } catch (ex: Throwable) {
            reportError(ex, true)
            _state.postValue(ErrorStartPOS(ex.message ?: ""))
        }
    }

    /**
     * Shows the Throwable's message as ErrorOpenPOS, or an empty message when it has none.
     */
    fun errorStart(error: Throwable) {
        _state.postValue(ErrorOpenPOS(error.message ?: ""))
    }

    /**
     * app2appVoidFinished is checked first, so a void whose app step already succeeded only
     * resends the cancel message and is not voided a second time.
     */
    fun retry() {
        when {
            app2appVoidFinished -> sendCancelMessage()
            action == POSAction.Void -> confirmedVoid()
            action == POSAction.Payment -> startPayment()
            action == POSAction.Refund -> startRefund(true)
        }
    }

    /**
     * Runs a POSViewModelHandleIntentClosure in viewModelScope with the intent's data URI and the
     * intent, or a new empty Intent when it is null.
     */
    fun handleIntent(intent: Intent?) {
        viewModelScope.launch(block = POSViewModelHandleIntentClosure(this, intent?.data, intent ?: Intent()))
    }

    /**
     * Handles an EPay-style reply that arrives as a JSON string in an extra. Parse failures and
     * missing fields all end in ErrorReply.
     */
    fun handleResult(intent: Intent?) {
        viewModelScope.launch {
            _state.postValue(Working)
            try {
                val message = intent?.extras?.getString("gr.epayworldwide.softpos.RESULT") ?: throw Throwable(getString("Δεν λήφθηκαν δεδομένα απάντησης"))
                // The "payload" field is itself a JSON string, so it is parsed a second time.
                val payload = JSONObject(JSONObject(message).getString("payload"))
                val resultCode = payload.optInt("resultCode")
                val body = payload.optJSONObject("responseBody")
                // A non-zero resultCode posts the body's errorMsg. Without errorMsg it shows the
                // indented body, and without a body it shows a fixed text.
                if (resultCode != 0) {
                    reportError("Transaction Error " + resultCode + " \n " + payload.toString(3) + " \n " + body?.toString(3), true)
                    _state.postValue(ErrorReply(getString("Λάθος (%s):%s", resultCode.toString(), body?.optString("errorMsg", null) ?: body?.toString(3) ?: "Άγνωστο Λάθος")))
                    return@launch
                }
                val transaction = body?.optJSONObject("transaction") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transaction"))
                val operation = transaction.optString("operation", null)
                // The operation name picks the handler. An IRIS sale reuses the sale handler with
                // iris set, and an unknown or missing name throws.
                when (operation) {
                    "sale" -> ePayPaymentResult(tokenData, false, transaction)
                    "stanchion_iris_sale" -> ePayPaymentResult(tokenData, true, transaction)
                    "refund" -> ePayRefundResult(transaction)
                    "void" -> ePayVoidResult()
                    else -> throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "operation") + " : " + operation)
                }
            } catch (ex: Throwable) {
                reportError(ex, true)
                _state.postValue(ErrorReply(ex.message ?: "Άγνωστο Λάθος"))
            }
        }
    }

    /**
     * Turns a Viva payment reply URI into a saved response. A missing token, a status other than
     * success, or a missing required field throws to the caller.
     */
    internal suspend fun vivaPaymentResult(tokenData: TokenData?, data: Uri) {
        if (tokenData == null) {
            throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση της υπογραφής"))
        }
        // A missing status counts as "fail", so a reply without it is rejected with its message,
        // or with an empty message.
        val status = data.getQueryParameter("status")?.toLower() ?: "fail"
        if (status != "success") {
            throw Throwable(data.getQueryParameter("message") ?: "")
        }
        LogCat.log { data.toString() }
        val transactionId = data.getQueryParameter("transactionId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transactionId"))
        // accountNumber is preferred and bankId is the fallback. The value also becomes the card
        // field and decides IRIS through a case-insensitive "iris" match.
        val bankId = data.getQueryParameter("accountNumber") ?: data.getQueryParameter("bankId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "accountNumber"))
        val date = data.getQueryParameter("transactionDate") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transactionDate"))
        val reference = data.getQueryParameter("referenceNumber")
        val order = data.getQueryParameter("orderCode")
        val shortOrder = data.getQueryParameter("shortOrderCode")
        // The first present value is used: referenceNumber, then orderCode, then shortOrderCode. A
        // reply with only orderCode=42 gives "orderCode=42". If none is present it throws.
        val plainSig = (reference?.let { "referenceNumber=${reference}" }
            ?: order?.let { "orderCode=${order}" }
            ?: "shortOrderCode=${shortOrder ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "referenceNumber"))}")
        val installments = data.getQueryParameter("installments")?.toIntOrNull() ?: 0
        val timestamp = if (date.contains(".")) date.substringBefore('.') else date
        // The signature field is plainSig|sigData|signature. Since sigData uses ';', splitting on
        // '|' gives three parts, which is the layout confirmedVoid takes apart for Viva.
        val result = POSResponse(
            transactionId,
            paymentId.toString(),
            tokenData.tradeEntryId,
            timestamp,
            bankId,
            tokenData.workPostId,
            tokenData.efpId,
            POSProvider.Viva.value,
            false,
            "${plainSig}|${tokenData.sigData}|${tokenData.signature}",
            plainSig,
            installments,
            payload,
            bankId.contains("iris", true)
        )
        repo.saveResponse(actionKey, result)
        command.postValue(Finish(true, result))
    }

    /**
     * On success, sends the cancel message using the last voidId segment. That segment is the
     * signature in the layout vivaPaymentResult builds.
     */
    internal suspend fun vivaVoidResult(data: Uri) {
        val status = data.getQueryParameter("status")?.toLower() ?: "fail"
        if (status != "success") {
            throw Throwable(data.getQueryParameter("message") ?: "")
        }
        val sig = voidId ?: throw Throwable(getString("Πρόβλημα ανάκτησης κωδικού ακύρωσης"))
        doSendCancelMessage(sig.substringAfterLast('|'))
    }

    /**
     * Reads the token from the view model rather than from a parameter. A refund response leaves
     * the reference fields and the installments null.
     */
    internal suspend fun vivaRefundResult(data: Uri) {
        val tokenData = this.tokenData ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση της υπογραφής"))
        val status = data.getQueryParameter("status")?.toLower() ?: "fail"
        if (status != "success") {
            throw Throwable(data.getQueryParameter("message") ?: "")
        }
        LogCat.log { data.toString() }
        val transactionId = data.getQueryParameter("transactionId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transactionId"))
        val bankId = data.getQueryParameter("accountNumber") ?: data.getQueryParameter("bankId") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "accountNumber"))
        val date = data.getQueryParameter("transactionDate") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transactionDate"))
        val timestamp = if (date.contains(".")) date.substringBefore('.') else date
        val result = POSResponse(
            transactionId,
            paymentId.toString(),
            tokenData.tradeEntryId,
            timestamp,
            bankId,
            tokenData.workPostId,
            tokenData.efpId,
            POSProvider.Viva.value,
            false,
            null,
            null,
            null,
            payload,
            null
        )
        repo.saveResponse(actionKey, result)
        command.postValue(Finish(true, result))
    }

    /**
     * Turns an NBG payment reply into a response. Each required query parameter that is missing
     * throws with its name.
     */
    internal suspend fun nbgPaymentResult(tokenData: TokenData?, data: Uri) {
        if (tokenData == null) {
            throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση της υπογραφής"))
        }
        val transId = data.getQueryParameter("uid") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "uid"))
        val cardPan = data.getQueryParameter("cardPan") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "cardPan"))
        // A card field containing "Iris", in any case, marks an IRIS payment, which gets null
        // reference fields.
        val iris = cardPan.contains("Iris", true)
        val timestamp = data.getQueryParameter("timeStamp") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "timeStamp"))
        val batchNumber = data.getQueryParameter("batchNumber") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "batchNumber"))
        val amount = data.getQueryParameter("Amount") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "Amount"))
        val authCode = data.getQueryParameter("authCode") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "authCode"))
        val installmentsCount = data.getQueryParameter("Instalments")?.toIntOrNull() ?: 0
        // The two references are paymentId|signature and paymentId|amount|batch|authCode. The
        // second matches the four-part split in sendNBGRefundRequest.
        val result = POSResponse(
            transId,
            paymentId.toString(),
            tokenData.tradeEntryId,
            timestamp,
            cardPan,
            tokenData.workPostId,
            tokenData.efpId,
            POSProvider.NBG.value,
            false,
            if (iris) null else "${paymentId}|${tokenData.signature}",
            if (iris) null else "${paymentId}|${amount}|${batchNumber}|${authCode}",
            installmentsCount,
            payload,
            iris
        )
        repo.saveResponse(actionKey, result)
        command.postValue(Finish(true, result))
    }

    /**
     * Needs only uid, cardPan and timeStamp. The reference and installment fields stay null.
     */
    internal suspend fun nbgRefundResult(tokenData: TokenData?, data: Uri) {
        if (tokenData == null) {
            throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση της υπογραφής"))
        }
        val transId = data.getQueryParameter("uid") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "uid"))
        val cardPan = data.getQueryParameter("cardPan") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "cardPan"))
        val timestamp = data.getQueryParameter("timeStamp") ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "timeStamp"))
        val result = POSResponse(
            transId,
            paymentId.toString(),
            tokenData.tradeEntryId,
            timestamp,
            cardPan,
            tokenData.workPostId,
            tokenData.efpId,
            POSProvider.NBG.value,
            false,
            null,
            null,
            null,
            payload,
            null
        )
        repo.saveResponse(actionKey, result)
        command.postValue(Finish(true, result))
    }

    /**
     * Builds the EPay sale response. The card field is "IRIS PAYMENT" for IRIS sales and otherwise
     * comes from transaction.card.
     */
    private suspend fun ePayPaymentResult(tokenData: TokenData?, iris: Boolean, transaction: JSONObject) {
        if (tokenData == null) {
            throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση της υπογραφής"))
        }
        val transId = transaction.optString("transaction_key", null) ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transaction.transaction_key"))
        val date = transaction.optString("add_date", null) ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transaction.add_date"))
        val amount = transaction.optString("amount", null) ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "amount"))
        // add_date must match the pattern, which ends in a literal "UTC", and it is read in the
        // UTC zone. A value in any other shape makes parse throw.
        val timestamp = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'UTC'", TimeZone.getTimeZone("UTC")).parse(date).toString("yyyy-MM-dd'T'HH:mm:ss")
        val panSuffix = when {
            iris -> "IRIS PAYMENT"
            else -> transaction.optString("card", null) ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transaction.card"))
        }
        val result = POSResponse(
            transId,
            paymentId.toString(),
            tokenData.tradeEntryId,
            timestamp,
            panSuffix,
            tokenData.workPostId,
            tokenData.efpId,
            POSProvider.EPay.value,
            false,
            if (iris) null else "${transId}|${tokenData.signature}",
            if (iris) null else "${transId}|${amount}",
            0,
            payload,
            iris
        )
        repo.saveResponse(actionKey, result)
        command.postValue(Finish(true, result))
    }

    /**
     * Sends the cancel message, then saves and finishes with a response that carries only the
     * payload.
     */
    private suspend fun ePayVoidResult() {
        val sig = voidId?.substringAfterLast('|') ?: throw Throwable(getString("Πρόβλημα ανάκτησης κωδικού ακύρωσης"))
        doSendCancelMessage(sig)
        val result = POSResponse(payload = payload)
        repo.saveResponse(actionKey, result)
        command.postValue(Finish(true, result))
    }

    /**
     * Uses the same date handling as the sale handler. The card field is always required here
     * because refunds have no IRIS branch.
     */
    private suspend fun ePayRefundResult(transaction: JSONObject) {
        val tokenData = this.tokenData ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάκτηση της υπογραφής"))
        val transId = transaction.optString("transaction_key", null) ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transaction.transaction_key"))
        val date = transaction.optString("add_date", null) ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transaction.add_date"))
        val timestamp = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'UTC'", TimeZone.getTimeZone("UTC")).parse(date).toString("yyyy-MM-dd'T'HH:mm:ss")
        val panSuffix = transaction.optString("card", null) ?: throw Throwable(getString("Λήφθηκε απάντηση με λάθος παραμέτρους(%s)", "transaction.card"))
        val result = POSResponse(
            transId,
            paymentId.toString(),
            tokenData.tradeEntryId,
            timestamp,
            panSuffix,
            tokenData.workPostId,
            tokenData.efpId,
            POSProvider.EPay.value,
            false,
            null,
            null,
            0,
            payload,
            null
        )
        repo.saveResponse(actionKey, result)
        command.postValue(Finish(true, result))
    }

    /**
     * The retry path after the cancel step has started. Without a voidId it returns silently, and
     * errors show as ErrorReply.
     */
    private fun sendCancelMessage() {
        viewModelScope.launch {
            try {
                val sig = voidId?.substringAfterLast('|') ?: return@launch
                doSendCancelMessage(sig)
            } catch (ex: Throwable) {
                reportError(ex, true)
                _state.postValue(ErrorReply(ex.message ?: "Άγνωστο Λάθος"))
            }
        }
    }

    /**
     * Sends the cancel token for a finished app void, then polls its status the same way as the
     * web requests.
     */
    internal suspend fun doSendCancelMessage(sig: String) {
        // Set before the request, so even if this step fails, retry comes back here instead of
        // voiding again.
        app2appVoidFinished = true
        _state.postValue(Working)
        val response = repo.askCancelToken(repo.loadCancelTokenData(
            docId,
            sig
        ).getOrThrow)
        if (response.hasError) throw Throwable(response.errorMessage)
        val requestId = response.value
        LogCat.log { "Token pos request: $requestId" }
        cancel = AtomicBoolean(false)
        var result: String? = null
        while (result == null && cancel?.get() == false) {
            delay(500)
            val status = repo.getStatusFor(requestId)
            LogCat.log { "Received Token POS Status : $status" }
            if (status.hasError) throw Throwable(status.errorMessage)
            result = status.getOrNull()?.data
        }
        cancel = null
        if (result == null) {
            _state.postValue(Cancelled)
            return
        }
        LogCat.log { "Received Token POS response : $result" }
        val resultData = POSResponse(payload = payload)
        repo.saveResponse(actionKey, resultData)
        command.postValue(Finish(true, resultData))
    }

    /**
     * set returns Unit, so the elvis branch runs only when no poll is active. During a poll the
     * loop stops and posts Cancelled itself.
     */
    fun cancel() {
        cancel?.set(true) ?: _state.postValue(Cancelled)
    }

    /**
     * If work is still running 5 seconds after resuming, the state changes to CancellableWorking.
     * A previous pending check is cancelled first, so only the latest resume counts.
     */
    fun resumed() {
        resumeJob?.cancel()
        if(_state.value == Working){
            resumeJob = viewModelScope.launch {
                delay(5000)
                if(_state.value == Working){
                    _state.value = CancellableWorking
                }
            }
        }
    }

    /**
     * Closes the screen with Finish(false) only when the current state allows exit. Otherwise the
     * press is ignored.
     */
    fun backPressed() {
        if(_state.value?.exit == true){
            command.postValue(Finish(false))
        }
    }
}
