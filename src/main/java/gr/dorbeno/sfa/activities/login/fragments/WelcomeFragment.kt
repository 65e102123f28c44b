/*
 * Shows a welcome text and a button that calls the LoginViewModel's welcomeFinished. The view
 * model decides what happens after that.
 */
package gr.dorbeno.sfa.activities.login.fragments

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel

class WelcomeFragment : CoreFragment<LoginViewModel>() {
    override val layout: Int = R.layout.fragment_login_welcome
    private val next by lazy { requireView().findViewById<Button>(R.id.welcome_step_button) }
    private val welcomeText by lazy { requireView().findViewById<TextView>(R.id.welcome_text) }

    /**
     * The text and the button's accessibility description are set again on every call, including
     * after recreation.
     */
    override fun initializeView(state: Bundle?) {
        welcomeText.text = getString("Καλώς ήρθατε στο Galaxy Mobile SFA")
        next.contentDescription = getString("Εκκίνηση")
    }

    override fun setUpListeners() {
        next.setOnClickListener { vm.welcomeFinished() }
    }

    companion object {
        const val TAG = "WelcomeFragment"
        /**
         * Takes no arguments, because this screen reads no bundle values.
         */
        fun newInstance(): Fragment = WelcomeFragment()
    }
}
