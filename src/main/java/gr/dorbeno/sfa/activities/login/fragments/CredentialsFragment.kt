/*
 * Collects a username and password and forwards every login-screen action to the shared
 * LoginViewModel, which decides what happens next. Each view field is resolved lazily through
 * requireView(), so they can only be touched once the fragment's view exists, as in
 * initializeView, the listener setup and the observers. The observers drive the view's look from
 * view-model state: whether the biometric option appears, how the login image is tinted, and which
 * user photo is shown. newInstance puts the last user into the arguments, and initializeView reads
 * it back to prefill the username field.
 */
package gr.dorbeno.sfa.activities.login.fragments

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel

class CredentialsFragment : CoreFragment<LoginViewModel>() {
    /**
     * The first lookup throws if the fragment has no view yet, and its result is then cached for
     * the life of this fragment instance.
     */
    private val userPhoto: ImageView by lazy { requireView().findViewById(R.id.login_user_image) }
    private val username: EditText by lazy { requireView().findViewById(R.id.login_username_text) }
    private val userHint: TextInputLayout by lazy { requireView().findViewById(R.id.login_username) }
    private val settings: Button by lazy { requireView().findViewById(R.id.login_settings) }
    private val password: EditText by lazy { requireView().findViewById(R.id.login_password_text) }
    private val passHint: TextInputLayout by lazy { requireView().findViewById(R.id.login_password) }
    private val login: Button by lazy {
        requireView().findViewById(R.id.login_button)
    }
    private val autoLogin: View by lazy { requireView().findViewById(R.id.login_auto_login) }
    private val biometric: Button by lazy { requireView().findViewById(R.id.login_biometric) }
    private val loginSeparator: View by lazy { requireView().findViewById(R.id.login_sep) }
    private val image: ImageView by lazy { requireView().findViewById(R.id.login_image) }
    private val compLogo: ImageView by lazy { requireView().findViewById(R.id.company_logo) }
    // Grayscale filter for the image when it is not enabled
    private val colorMatrix: ColorMatrixColorFilter by lazy {
        val cm = ColorMatrix()
        cm.setSaturation(0f)
        ColorMatrixColorFilter(cm)
    }

    override val layout: Int = R.layout.fragment_login_credentials

    override fun initializeView(savedInstanceState: Bundle?) {
        // Falls back to an empty field when there are no arguments; newInstance always stores a
        // non-null string under this key.
        username.setText(arguments?.getString(LAST_USER) ?: "")
        autoLogin.visibility = View.GONE
        userHint.hint = getString("Όνομα Χρήστη")
        passHint.hint = getString("Κωδικός Πρόσβασης")
        login.text = getString("Είσοδος")
    }

    override fun setUpListeners() {

        autoLogin.setOnClickListener { }

        login.setOnClickListener { login() }

        // Returning true consumes the long press, so no ordinary click is delivered after it.
        compLogo.setOnLongClickListener {
            askForForcedDownloadCustoms()
            true
        }

        // Only the keyboard's Done action starts a login and is reported as handled; any other
        // action returns false and gets the keyboard's default handling.
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) login()
            actionId == EditorInfo.IME_ACTION_DONE
        }

        biometric.setOnClickListener { vm.biometricLogin() }

        settings.setOnClickListener { vm.settingsClicked() }
    }

    override fun setUpObservers(vm: LoginViewModel) {
        observe(vm.allowBiometric) {
            // The separator is shown and hidden together with the biometric button, so it never
            // appears on its own.
            biometric.visibility = if (it) View.VISIBLE else View.GONE
            loginSeparator.visibility = if (it) View.VISIBLE else View.GONE
        }

        // The pair holds a drawable resource id and an enabled flag; for example (res, false)
        // draws res desaturated with alpha 128 of 255, about half opacity, while (res, true)
        // clears the filter and restores full alpha.
        observe(vm.currentImage) {
            image.setImageResource(it.first)
            if (it.second) {
                image.colorFilter = null
                image.imageAlpha = 255
            } else {
                image.colorFilter = colorMatrix
                image.imageAlpha = 128
            }
        }

        observe(vm.userPhoto) {
            userPhoto.setImageBitmap(it)
        }
    }

    private fun login() {
        // The raw field text is passed as is, empty strings included, and no checks are made here
        // before the view model receives it.
        vm.startLogin(username.text.toString(), password.text.toString())
    }

    private fun askForForcedDownloadCustoms() {
        vm.showCustomsForceDownloadDialog()
    }

    companion object {
        private const val LAST_USER = "last_user"
        const val TAG = "CredentialsFragment"

        /**
         * A null lastUser is stored as "", so the username field starts empty.
         */
        fun newInstance(lastUser: String?): Fragment {
            val fragment = CredentialsFragment()
            val args = Bundle()
            args.putString(LAST_USER, lastUser ?: "")
            fragment.arguments = args

            return fragment
        }
    }
}
