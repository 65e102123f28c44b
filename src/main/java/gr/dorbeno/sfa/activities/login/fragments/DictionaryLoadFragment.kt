/*
 * Shows the progress of the dictionary load during login and offers retry or skip when the load
 * fails. Every onStart asks the view model to load the dictionary, and progress values arrive
 * through setProgress, which switches between a progress state and an error state. Skip reports
 * the load as finished to the view model, and retry asks it to load again.
 */
package gr.dorbeno.sfa.activities.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel

class DictionaryLoadFragment : CoreFragment<LoginViewModel>() {

    override val layout: Int = R.layout.fragment_login_dictionary

    private val message: TextView by lazy { requireView().findViewById(R.id.dictionary_message) }
    private val skip: Button by lazy { requireView().findViewById(R.id.dictionary_skip) }
    private val retry: Button by lazy { requireView().findViewById(R.id.dictionary_retry) }
    private val progress: ProgressBar by lazy { requireView().findViewById(R.id.dictionary_progress) }

    override fun initializeView(savedInstanceState: Bundle?) {
        // Starts in the progress state with an empty bar, so the retry and skip buttons stay
        // hidden until a failure is reported.
        setProgress(0)
    }

    override fun setUpListeners() {
        skip.setOnClickListener { vm.dictionaryLoadFinished() }
        retry.setOnClickListener { vm.loadDictionary() }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, not only on the first one, so returning to the fragment calls
        // loadDictionary again.
        vm.loadDictionary()
    }

    // A negative value signals a failed load
    fun setProgress(percentDone: Int) {
        if (percentDone < 0) {
            message.text =
                getString("Υπήρχε πρόβλημα κατά την φόρτωση δεδομένων του λεξικού, εάν συνεχίσετε θα εμφανιστούν οι αρχικές μεταφράσεις")
            retry.visibility = View.VISIBLE
            skip.visibility = View.VISIBLE
            progress.visibility = View.GONE
        } else {
            message.text = getString("Φόρτωση δεδομένων λεξικού")
            retry.visibility = View.GONE
            skip.visibility = View.GONE
            progress.visibility = View.VISIBLE
            progress.progress = percentDone.coerceIn(0..100)
        }
    }

    companion object {
        const val TAG = "DictionaryLoadFragment"

        fun newInstance(): Fragment {
            return DictionaryLoadFragment()
        }
    }
}
