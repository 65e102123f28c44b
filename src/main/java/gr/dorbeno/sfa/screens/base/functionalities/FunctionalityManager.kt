/*
 * Keeps the list of screen features that a screen has turned on, and starts or stops them as a
 * group. Each enable method builds one feature from the context and a listener, adds it to the
 * list, starts it at once and returns the manager so calls can be chained. pauseFunctionalities
 * and resumeFunctionalities then stop and restart every registered feature in the order it was
 * enabled.
 */
package gr.dorbeno.sfa.screens.base.functionalities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import gr.dorbeno.sfa.auth.AuthFunctionality
import gr.dorbeno.sfa.screens.base.functionalities.loading.LoadingIndicationFunctionality
import gr.dorbeno.sfa.screens.base.functionalities.overlaykeyboard.OverlayKeyboardFunctionality
import gr.dorbeno.sfa.ui.base.functionalities.CompanySiteChangeListenerFunctionality

class FunctionalityManager(private val context: Context) {
    /**
     * Holds features in the order they were enabled, with no duplicate check. Enabling the same
     * kind twice keeps two instances, and both are started and stopped.
     */
    private val functionalities: MutableList<ScreenFunctionality> = ArrayList()

    fun enableErrorReceiving(errorListener: ErrorReceiverFunctionality.ErrorListener): FunctionalityManager {
        val errorReceiverImpl = ErrorReceiverFunctionality(context, errorListener)
        functionalities.add(errorReceiverImpl)
        errorReceiverImpl.start()
        return this
    }

    fun enableOverlayKeyboard(overlayKeyboardListener: OverlayKeyboardFunctionality.OverlayKeyboardListener): FunctionalityManager {
        val overlayKeyboardImpl = OverlayKeyboardFunctionality(context, overlayKeyboardListener)
        functionalities.add(overlayKeyboardImpl)
        overlayKeyboardImpl.start()
        return this
    }

    fun enableLoadingIndication(loadingStateListener: LoadingIndicationFunctionality.LoadingStateListener): FunctionalityManager {
        val loadingIndication = LoadingIndicationFunctionality(context, loadingStateListener)
        functionalities.add(loadingIndication)
        loadingIndication.start()
        return this
    }

    fun enableAuthListener(authListener: AuthFunctionality.AuthListener): FunctionalityManager {
        val authFunctionality = AuthFunctionality(context, authListener)
        functionalities.add(authFunctionality)
        authFunctionality.start()
        return this
    }

    /**
     * Tells the listener about company/site changes (the local broadcast that
     * [CompanySiteChangeListenerFunctionality] listens to) while the screen runs.
     */
    fun enableCompanyChangeListener(listener: CompanySiteChangeListenerFunctionality.CompanySiteChangeListener): FunctionalityManager {
        // The anonymous feature registers its receiver with the local broadcast manager in
        // startFunction and unregisters it in stopFunction, so the listener hears changes only
        // between those two calls.
        val companyChange = object : ScreenFunctionality(context) {
            private val receiver = object : BroadcastReceiver() {
                // Any broadcast that matches the filter triggers the callback, and the intent's
                // contents are not read.
                override fun onReceive(context: Context?, intent: Intent?) = listener.onCompanySiteChanged()
            }

            override fun startFunction() = LocalBroadcastManager.getInstance(mContext)
                    .registerReceiver(receiver, IntentFilter(CompanySiteChangeListenerFunctionality.COMPANY_SITE_CHANGE_INTENT_FILTER))

            override fun stopFunction() = LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver)
        }
        functionalities.add(companyChange)
        companyChange.start()
        return this
    }

    /**
     * Calls start on each feature in the order it was enabled. Nothing here tracks whether a
     * feature is already running.
     */
    fun resumeFunctionalities() {
        for (functionality in functionalities) functionality.start()
    }

    /**
     * Calls stop on every feature but keeps them in the list, so a later resume can restart them.
     */
    fun pauseFunctionalities() {
        for (functionality in functionalities) functionality.stop()
    }
}
