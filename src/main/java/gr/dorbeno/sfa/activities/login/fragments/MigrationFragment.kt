/*
 * Shows database migration progress during login and lets the user retry or skip after a failure.
 * When the fragment starts, it asks the shared LoginViewModel to begin the migration. setProgress
 * then switches the screen between a progress bar and a choice of retry or skip. The views are
 * looked up lazily from the inflated view, so they can only be used once that view exists.
 */
package gr.dorbeno.sfa.activities.login.fragments

import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel

class MigrationFragment : CoreFragment<LoginViewModel>() {
    override val layout = R.layout.fragment_login_migration

    /**
     * Each lookup runs once, on first use, and requireView throws if the fragment has no view at
     * that moment.
     */
    private val message: TextView by lazy { requireView().findViewById(R.id.migration_message) }
    private val skip: Button by lazy { requireView().findViewById(R.id.migration_skip) }
    private val retry: Button by lazy { requireView().findViewById(R.id.migration_retry) }
    private val progress: ProgressBar by lazy { requireView().findViewById(R.id.migration_progress) }

    override fun initializeView(state: Bundle?) {
        // Starts in the in-progress state at zero, so retry and skip stay hidden until a failure
        // is reported.
        setProgress(0)
    }

    override fun setUpListeners() {
        skip.setOnClickListener {
            vm.migrationFinished()
        }
        retry.setOnClickListener {
            vm.startMigration()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so coming back to this fragment starts the migration again.
        vm.startMigration()
    }

    // A negative value signals a failed migration and offers retry/skip instead of progress
    fun setProgress(percentDone: Int) {
        when {
            percentDone < 0 -> {
                message.text =
                        getString("Υπήρχε πρόβλημα κατά την ενημέρωση της βάσης δεδομένων, εάν συνεχίσετε ενδέχεται να εμφανιστούν προβλήματα που θα λυθούν μόνο με συγχρονισμό ή νέα εγκατάσταση")
                retry.isVisible = true
                skip.isVisible = true
                progress.isVisible = false
            }
            else -> {
                message.text = getString("Ενημέρωση βάσης δεδομένων")
                retry.isVisible = false
                skip.isVisible = false
                progress.isVisible = true
                // Out-of-range values are clamped, so 150 shows as 100.
                progress.progress = percentDone.coerceIn(0, 100)
            }

        }
    }

    companion object {
        const val TAG = "MigrationFragment"
        fun newInstance(): Fragment = MigrationFragment()
    }
}
