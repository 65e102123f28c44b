/*
 * Explains why one runtime permission is needed, as a step of the login flow. newInstance stores a
 * permission key in the fragment arguments. initializeView uses that key to pick the icon and
 * explanation text. The button hands the same key back to the shared LoginViewModel through
 * permissionFinished, which decides what follows.
 */
package gr.dorbeno.sfa.activities.login.fragments

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel

class PermissionFragment : CoreFragment<LoginViewModel>() {
    override val layout = R.layout.fragment_login_permissions

    private val title: TextView by lazy { requireView().findViewById(R.id.permission_step_title) }
    private val image: ImageView by lazy { requireView().findViewById(R.id.permission_image) }
    private val explanation: TextView by lazy { requireView().findViewById(R.id.permission_step_explanation) }
    private val next: Button by lazy {
        requireView().findViewById(R.id.permission_step_button)
    }

    /**
     * Read from the arguments on each access, and null when the fragment was created without this
     * argument.
     */
    private val permission: String?
        get() = arguments?.getString(PERMISSION)

    override fun initializeView(state: Bundle?) {
        super.initializeView(state)
        title.text = getString("Άδειες")
        next.contentDescription = getString("Εκκίνηση")

        // A key matching neither CAMERA nor STORAGE leaves the image and explanation as the layout
        // defines them.
        when (permission) {
            CAMERA -> {
                image.setImageResource(R.drawable.ic_camera)
                explanation.text =
                        getString("Για την σωστή λειτουργία της εφαρμογής, χρειάζεται πρόσβαση στην κάμερα της συσκευής")
            }

            STORAGE -> {
                image.setImageResource(R.drawable.ic_database)
                explanation.text =
                        getString("Για την σωστή λειτουργία της εφαρμογής, χρειάζεται πρόσβαση στον αποθηκευτικό χώρο της συσκευής")
            }
        }
    }

    override fun setUpListeners() {
        next.setOnClickListener {
            // Passes the key exactly as stored, including null, so the view model handles an
            // unknown or missing permission.
            vm.permissionFinished(permission)
        }
    }

    companion object {
        const val TAG = "PermissionFragment"
        /**
         * Private bundle key built from TAG, so callers supply only the value through newInstance.
         */
        private const val PERMISSION = "${TAG}_permission"
        const val CAMERA = "{$PERMISSION}_camera"
        const val STORAGE = "{$PERMISSION}_storage"
        /**
         * Puts the permission in the arguments bundle, which the system restores when it
         * re-creates the fragment.
         */
        fun newInstance(permission: String): Fragment {
            val fragment = PermissionFragment()
            fragment.arguments = bundleOf(
                    PERMISSION to permission
            )
            return fragment
        }

    }
}
