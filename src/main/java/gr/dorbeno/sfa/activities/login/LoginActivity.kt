/*
 * Runs the login screen by turning each ScreenCommand from LoginViewModel into something on
 * screen: a fragment swapped into login_content, a dialog, a progress update, the biometric
 * prompt, an APK install, or the jump to MainActivity. User answers go back to the view model
 * through three paths: positive dialog buttons through dialogFinished, biometric callbacks through
 * biometricResult, and the customs choice through setForceDownloadCustoms. The progressDialog
 * field is shared state; the title-based updateProgress creates it, updates it or clears it, and
 * installApkFrom dismisses it. Two LiveData observers drive the loading overlay and the row of
 * step bullets.
 */
package gr.dorbeno.sfa.activities.login

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand
import gr.dorbeno.sfa.activities.login.fragments.CredentialsFragment
import gr.dorbeno.sfa.activities.login.fragments.DictionaryLoadFragment
import gr.dorbeno.sfa.activities.login.fragments.MigrationFragment
import gr.dorbeno.sfa.activities.login.fragments.PermissionFragment
import gr.dorbeno.sfa.activities.login.fragments.ServerFragment
import gr.dorbeno.sfa.activities.login.fragments.WelcomeFragment
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.dialog.buildProgress
import gr.dorbeno.sfa.ui.dialog.getDialogFrom
import gr.dorbeno.sfa.ui.dialog.updateProgress
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.toHex
import java.io.File

class LoginActivity : CoreActivity<LoginViewModel>() {

    override val layout: Int = R.layout.activity_login
    override val vmClass: Class<LoginViewModel> = LoginViewModel::class.java

    /**
     * These views are looked up lazily on first use, so the first access must come after the
     * activity's content view contains these ids.
     */
    private val loading by lazy { findViewById<View>(R.id.loading) }

    private val steps by lazy { findViewById<TextView>(R.id.steps) }

    /**
     * A null value means no progress dialog is tracked; updateProgress checks this to decide
     * between building a new dialog and updating the current one.
     */
    private var progressDialog: GenericDialog? = null

    /**
     * Built lazily so that setting up the prompt and its callback is skipped until biometric login
     * is actually requested; callbacks run on the main executor below.
     */
    private val prompt by lazy { buildPrompt() }

    private val promptInfo by lazy { buildPromptInfo() }

    private val executor by lazy { ContextCompat.getMainExecutor(this) }

    override fun initializeView(state: Bundle?) {
        super.initializeView(state)

        supportActionBar?.hide()

        // Reads back whatever getDialogFrom yields for PROGRESS_DIALOG_ID, so that when it is
        // non-null, later progress updates go to that instance instead of stacking a new dialog.
        progressDialog = supportFragmentManager.getDialogFrom(PROGRESS_DIALOG_ID)
    }

    override fun setUpObservers(viewModel: LoginViewModel) {
        super.setUpObservers(viewModel)

        // Only an explicit true shows the overlay; both false and null hide it.
        viewModel.loading.observe(this, Observer { value -> loading.visibility = if (value == true) View.VISIBLE else View.GONE })

        // Null emissions are skipped, and maxProgress is read at the moment of each emission
        // rather than being observed itself.
        viewModel.currentProgress.observe(this, Observer { value ->
            value ?: return@Observer

            updateProgress(value, viewModel.maxProgress)
        })
    }

    private fun buildPrompt(): BiometricPrompt {
        return BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                authError(errorCode, errString)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                authSuccess()
            }

            override fun onAuthenticationFailed() {
                authFailed()
            }
        })
    }

    private fun buildPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder().apply {
            setTitle(getString("Βιομετρικός έλεγχος ταυτότητας"))
            // No extra confirmation tap is asked for after a passive biometric match. The negative
            // button text is required here, because PromptInfo.Builder.build throws when it is
            // missing and device credentials are not allowed.
            setConfirmationRequired(false)
            setNegativeButtonText(getString("Ακύρωση"))
        }.build()
    }

    /**
     * Returns true for every LoginScreenCommand case listed below and false for any other command,
     * so unknown commands are left unhandled by this screen.
     */
    override fun executeCommand(cmd: ScreenCommand): Boolean {
        when (cmd) {
            is LoginScreenCommand.StartMain -> startMain()
            is LoginScreenCommand.ShowCameraPermissions -> showFragment(PermissionFragment.newInstance("{PermissionFragment_permission}_camera"), "PermissionFragment")
            is LoginScreenCommand.ShowStoragePermissions -> showFragment(PermissionFragment.newInstance("{PermissionFragment_permission}_storage"), "PermissionFragment")
            is LoginScreenCommand.ShowServer -> showFragment(ServerFragment.newInstance(cmd.url, cmd.port, cmd.extension), "ServerFragment")
            is LoginScreenCommand.ShowWelcome -> showFragment(WelcomeFragment.newInstance(), "WelcomeFragment")
            is LoginScreenCommand.ShowCredentials -> showFragment(CredentialsFragment.newInstance(cmd.lastUser), "CredentialsFragment")
            is LoginScreenCommand.ShowRegistrationDialog -> showRegistrationDialog(cmd.deviceName, cmd.userName, cmd.password)
            is LoginScreenCommand.UpdateProgress -> updateProgress(cmd.title, cmd.progress)
            is LoginScreenCommand.ShowBiometricLogin -> showBiometricsLogin()
            is LoginScreenCommand.CustomsForceDownloadDialog -> showForceDownloadCustomsDialog(cmd.msgDialog)
            is LoginScreenCommand.InstallApk -> installApkFrom(cmd.file)
            is LoginScreenCommand.ShowDictionaryLoad -> showFragment(DictionaryLoadFragment.newInstance(), "DictionaryLoadFragment")
            is LoginScreenCommand.ShowMigration -> showFragment(MigrationFragment.newInstance(), "MigrationFragment")
            is LoginScreenCommand.UpdateDictionaryProgress -> setDictionaryProgress(cmd.progress)
            is LoginScreenCommand.UpdateMigrationProgress -> setMigrationProgress(cmd.progress)
            is LoginScreenCommand.ShowTFADialog -> showTFADialog(cmd.userName, cmd.password)
            else -> return false
        }

        return true
    }

    /**
     * replace keeps a single step fragment in login_content. The tags passed in must match the
     * ones the progress setters use with findFragmentByTag.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.login_content, fragment, tag)
                .commit()
    }

    private fun showForceDownloadCustomsDialog(msgDialog: String) {
        val builder = AlertDialog.Builder(this)
                .apply {
                    setTitle(getString("Παρακαλώ επιλέξτε"))
                    setMessage(msgDialog)
                    setPositiveButton(getString("Ναι")) { _, _ -> forceDownload(true) }
                    setNegativeButton(getString("Άκυρο")) { _, _ -> forceDownload(false) }
                }

        builder.show()

    }

    /**
     * The choice is forwarded to the view model whichever button is pressed, but the confirmation
     * warning appears only when the user accepts.
     */
    private fun forceDownload(force: Boolean) {
        if (force) {
            vm.showScreenWarning(getString("Η επιλογή σας καταχωρήθηκε! Τώρα, παρακαλώ κάνετε είσοδο στην εφαρμογή για να λάβετε τα customizations στην συσκευή σας"))
        }

        vm.setForceDownloadCustoms(force)
    }


    /**
     * The user name and password ride in the dialog's data bundle, so dialogFinished can pass them
     * back together with the device name the user typed.
     */
    private fun showRegistrationDialog(deviceName: String?, userName: String, password: String) {
        val builder = GenericDialog.builder(DEVICE_DIALOG_ID)
                .setLayout(R.layout.dialog_register_device)
                .setInitViewCallback {
                    it.findViewById<EditText>(R.id.register_device_name).apply {
                        setText(deviceName)
                        // Selecting the prefilled name lets the user overwrite it by simply
                        // typing.
                        selectAll()
                    }

                    it.findViewById<TextInputLayout>(R.id.register_device_layout).apply {
                        hint = getString("Όνομα Συσκευής")
                    }
                }


        builder.setData(bundleOf(DIALOG_USER_NAME to userName, DIALOG_PASSWORD to password))
        builder.setButtons(true, true, false)
        builder.show(this)
    }

    private fun showTFADialog(userName: String, password: String) {
        val builder = GenericDialog.builder(TFA_DIALOG_ID)
                .setLayout(R.layout.dialog_verification_code)
                .setTitle(getString("Πληκτρολογήστε τον κωδικό επαλήθευσης που λάβατε"))
                .setInitViewCallback {
                    it.findViewById<TextInputLayout>(R.id.device_layout).apply {
                        hint = getString("Κωδικός επαλήθευσης")
                    }

                    it.findViewById<EditText>(R.id.verification_code).apply {
                        inputType = InputType.TYPE_CLASS_NUMBER
                        // Input is limited to digits and to at most six characters.
                        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
                    }
                }


        builder.setData(bundleOf(DIALOG_USER_NAME to userName, DIALOG_PASSWORD to password))
        builder.setButtons(true, true, false)
        builder.show(this)
    }


    /**
     * There are three cases. A null title dismisses the dialog and clears the field. With no
     * dialog yet, one is built and shown, and the progress value of that first call is not
     * applied. Otherwise the existing dialog gets the new title and progress.
     */
    private fun updateProgress(title: String?, progress: Int) {
        progressDialog.let { dialog ->
            if (title == null) {
                dialog?.dismiss()
                progressDialog = null
            } else if (dialog == null) {
                progressDialog = buildProgress(PROGRESS_DIALOG_ID, title = title).build()
                progressDialog?.show(this)
            } else {
                dialog.updateProgress(title, progress)
            }
        }
    }

    /**
     * The safe cast makes this a no-op when another step fragment is showing; setMigrationProgress
     * below uses the same pattern.
     */
    private fun setDictionaryProgress(progress: Int) {
        (supportFragmentManager.findFragmentByTag("DictionaryLoadFragment") as? DictionaryLoadFragment)?.setProgress(progress)
    }

    private fun setMigrationProgress(progress: Int) {
        (supportFragmentManager.findFragmentByTag("MigrationFragment") as? MigrationFragment)?.setProgress(progress)
    }

    /**
     * The overlay stays visible until MainActivity appears. finish removes this screen so that
     * going back does not return to login.
     */
    private fun startMain() {
        hideKeyboard()

        loading.visibility = View.VISIBLE

        startActivity(MainActivity.getIntent(this))
        finish()
    }

    /**
     * The text is built as HTML: the completed steps are drawn as bullets in colorSecondary,
     * followed by plain bullets for the rest. For example, progress 2 with max 5 gives 2 colored
     * bullets and 3 plain ones. When progress is greater than max, the plain count is clamped to
     * 0, and a progress of 0 hides the row.
     */
    private fun updateProgress(progress: Int, maxProgress: Int) {
        if (progress == 0) {
            steps.visibility = View.GONE
        } else {
            steps.visibility = View.VISIBLE

            // Completed steps are drawn as highlighted bullets, the remaining ones in the default color
            val sb = StringBuilder("<span style=\"color: ")
            sb.append(getAttrColor(R.attr.colorSecondary).toHex())
            sb.append("; font-weight: bold \" >")
            (0 until progress).forEach { sb.append("&#8226;") }
            sb.append("</span>")
            (0 until (maxProgress - progress).coerceAtLeast(0)).forEach { sb.append("&#8226;") }

            steps.text = HtmlCompat.fromHtml(sb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        invalidateOptionsMenu()
    }

    private fun showBiometricsLogin() {
        prompt.authenticate(promptInfo)
    }

    /**
     * The progress dialog is dismissed first so it does not outlive the activity. The FileProvider
     * authority "<package>.provider" must match a provider declared in the manifest, and the read
     * grant lets the installer open the content URI.
     */
    private fun installApkFrom(file: File) {
        progressDialog?.dismiss()


        val uri = FileProvider.getUriForFile(applicationContext, "$packageName.provider", file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(intent)
        finish()
    }

    /**
     * This always returns true. Only positive buttons of the device and verification dialogs act;
     * a missing payload, dialog, field or stored credential silently ends handling.
     */
    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        hideKeyboard()

        if (id == DEVICE_DIALOG_ID && which == DialogInterface.BUTTON_POSITIVE) {
            payload ?: return true
            dialog ?: return true

            val userName = payload.getString(DIALOG_USER_NAME) ?: return true
            val password = payload.getString(DIALOG_PASSWORD) ?: return true
            // The name is read from the live dialog view at the moment the button is pressed, not
            // from the initial text.
            val deviceName = dialog.findViewById<EditText>(R.id.register_device_name)?.text?.toString() ?: return true

            vm.deviceNamePicked(deviceName, userName, password)
        }

        if (id == TFA_DIALOG_ID && which == DialogInterface.BUTTON_POSITIVE && payload != null) {
            val userName = payload.getString(DIALOG_USER_NAME) ?: return true
            val password = payload.getString(DIALOG_PASSWORD) ?: return true
            // When the dialog is null, this safe call yields null and the elvis return stops
            // before validation.
            val tfaInTextField = dialog?.findViewById<EditText>(R.id.verification_code)?.text?.toString()
                    ?: return true

            vm.tfaValidation(userName, password, tfaInTextField)
        }

        return true
    }

    /**
     * The view model tells the outcomes apart by the argument pair: (-1, null) for a rejected
     * biometric, (null, null) for success, and the real code and message for an error.
     */
    private fun authFailed() {
        vm.biometricResult(-1, null)
    }

    private fun authSuccess() {
        vm.biometricResult(null, null)
    }

    private fun authError(errCode: Int, errMsg: CharSequence) {
        vm.biometricResult(errCode, errMsg.toString())
    }

    companion object {
        /**
         * These distinct ids tie each dialog to its branch in dialogFinished and to the lookup in
         * initializeView.
         */
        private const val PROGRESS_DIALOG_ID = 12920
        private const val DEVICE_DIALOG_ID = 12910
        private const val TFA_DIALOG_ID = 12930

        /**
         * These are the bundle keys under which the credentials are stored in a dialog's data and
         * read back in dialogFinished.
         */
        private const val DIALOG_USER_NAME = "user_name_data"
        private const val DIALOG_PASSWORD = "password_data"

        /**
         * This builds an explicit intent for starting this screen from any context.
         */
        fun getIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
    }
}
