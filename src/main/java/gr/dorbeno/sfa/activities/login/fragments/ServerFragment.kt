/*
 * Shows a login step where the user types a server address, port and extension, and passes the
 * three texts to the LoginViewModel's serverFinished. That call fires either from the next button
 * or from the keyboard's done action in the extension field. newInstance stores the starting
 * values in the argument bundle, and initializeView copies them into the fields only when no saved
 * state exists. Views are looked up lazily, so none may be touched before the fragment's view has
 * been created.
 */
package gr.dorbeno.sfa.activities.login.fragments

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel

class ServerFragment : CoreFragment<LoginViewModel>() {
    override val layout: Int = R.layout.fragment_login_server

    /**
     * Each lookup runs on first access through requireView(), which throws if the view does not
     * exist yet.
     */
    private val mNext by lazy { requireView().findViewById<Button>(R.id.server_url_done_button) }
    private val mServer by lazy { requireView().findViewById<EditText>(R.id.server_url_text) }
    private val mPort by lazy { requireView().findViewById<EditText>(R.id.server_port_text) }
    private val mExtension by lazy { requireView().findViewById<EditText>(R.id.server_extension_text) }

    private val mTitle by lazy { requireView().findViewById<TextView>(R.id.server_fragment_title) }
    private val mServerDescr by lazy { requireView().findViewById<TextInputLayout>(R.id.server_url) }
    private val mPortDescr by lazy { requireView().findViewById<TextInputLayout>(R.id.server_port) }
    private val mExtensionDescr by lazy { requireView().findViewById<TextInputLayout>(R.id.server_extension) }

    override fun setUpListeners() {
        // The field texts are read at tap time, so any edits the user made are sent.
        mNext.setOnClickListener { vm.serverFinished(mServer.text.toString(), mPort.text.toString(), mExtension.text.toString()) }
        // Returning true for IME_ACTION_DONE marks the action as handled, and other actions return
        // false so the keyboard keeps its default behaviour.
        mExtension.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    vm.serverFinished(mServer.text.toString(), mPort.text.toString(), mExtension.text.toString())
                    true
                }
                else -> false
            }
        }
    }

    override fun initializeView(state: Bundle?) {
        //Fill the fields from the arguments on first creation
        if (state == null) {
            mServer.setText(requireArguments().getString(SERVER_URL))
            // A missing port key gives null, which orEmpty turns into "".
            mPort.setText(requireArguments().getString(SERVER_PORT).orEmpty())
            mExtension.setText(requireArguments().getString(SERVER_EXTENSION))
        }

        // Labels and hints are set on every call, whether or not state was restored.
        mTitle.text = getString("Πληκτρολογήστε τη διεύθυνση εξυπηρετητή")
        mServerDescr.hint = getString("Διεύθυνση εξυπηρετητή")
        mPortDescr.hint = getString("Θύρα")
        mExtensionDescr.hint = getString("Επέκταση")
        mNext.contentDescription = getString("Εκκίνηση")
    }

    companion object {
        const val TAG = "ServerFragment"
        private const val SERVER_URL = "SERVER_URL"
        private const val SERVER_PORT = "SERVER_PORT"
        private const val SERVER_EXTENSION = "SERVER_EXTENSION"

        /**
         * All three values are stored as strings under private keys that only initializeView reads
         * back.
         */
        fun newInstance(serverUrl: String, port: String, extension: String): Fragment = ServerFragment().apply {
            arguments = Bundle().apply {
                putString(SERVER_URL, serverUrl)
                putString(SERVER_PORT, port)
                putString(SERVER_EXTENSION, extension)
            }
        }
    }
}
