/*
 * Runs the settings screen. A navigation menu sends the user's choices to SettingsViewModel, and a
 * content area shows whichever settings page is chosen as a fragment. The view model controls the
 * screen by sending screen commands. executeCommand turns each one into a dialog, a fragment swap,
 * a theme change or a file picker, and dialogFinished sends the dialog answers back to the view
 * model by dialog id. Restoring a database runs as a chain: a question dialog, a storage
 * permission check, a confirm dialog, the system file chooser, and finally a copy of the picked
 * content into the cache directory, whose path goes to restoreDatabase.
 */
package gr.dorbeno.sfa.activities.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.google.android.material.navigation.NavigationView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.AskLanguageChange
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.SelectFileToLoad
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.SetTheme
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.ShowConfigurationDeleteSuccess
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.ShowConfigurationDeleteWarning
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.ShowEftDevices
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.ShowLoadQuestionDialog
import gr.dorbeno.sfa.activities.settings.commands.SettingsScreenCommand.ShowSetting
import gr.dorbeno.sfa.activities.settings.fragments.SettingsFragment
import gr.dorbeno.sfa.activities.settings.model.CustomSetting
import gr.dorbeno.sfa.activities.settings.viewmodels.SettingsViewModel
import gr.dorbeno.sfa.app.AppTheme
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions
import java.io.File
import java.io.IOException

class SettingsActivity : CoreActivity<SettingsViewModel>() {
    override val layout: Int = R.layout.activity_settings

    override val vmClass: Class<SettingsViewModel> = SettingsViewModel::class.java

    override fun initializeView(state: Bundle?) {
        title = getString("Ρυθμίσεις")

        // Each menu item title is passed through the same getString(String) overload used for the
        // screen title, so the text in the menu resource is what gets looked up.
        for (i in 0 until menu.getMenu().size()) {
            menu.getMenu().getItem(i).title = getString(menu.getMenu().getItem(i).title.toString())
        }
    }

    override fun setUpListeners() {
        // The listener returns whatever menuItemSelected returns, and NavigationView uses that
        // Boolean to decide whether the item is shown as selected.
        menu.setNavigationItemSelectedListener { item -> vm.menuItemSelected(item.itemId) }
    }

    override fun setUpObservers(viewModel: SettingsViewModel) {
        observe(viewModel.loading, ::showLoading)
        // findItem gives null when the menu has no advanced item, and then the visibility update
        // is skipped.
        observe(viewModel.showAdvanced) { show -> menu.getMenu().findItem(R.id.advanced)?.isVisible = show }
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks, other request codes and results without data do nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE && data != null) {
                val uri = data.data ?: return
                // The chosen content is copied to a local file whose path is passed on. Content
                // that cannot be read is ignored.
                val path = copyToCache(uri)
                if (path != null) {
                    vm.restoreDatabase(path)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results are AND-ed together, so every requested permission must be granted.
        // For example [GRANTED, DENIED] ends false, and an empty array leaves it true.
        if (requestCode == SettingsActivity.Companion.READ_EXTERNAL_STORAGE_REQUEST) {
            var permissionAllow = true
            for (grantResult in grantResults) {
                permissionAllow = permissionAllow and (grantResult == PackageManager.PERMISSION_GRANTED)
            }
            if (permissionAllow) {
                loadDbDialog()
            } else {
                showToast("Sorry! We need access to the external storage to take db file.")
            }
        }
    }

    /**
     * Always returns true, whichever id or button arrives.
     */
    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        when (id) {
            // The deletion-success dialog has only a positive button and cannot be cancelled, so
            // the button is not checked here.
            CONFIRM_CONFIGURATION_DIALOG_ID -> vm.confirmedConfigDelete()
            DELETE_CONFIGURATION_DIALOG_ID -> vm.clearConfigResult(which == DialogInterface.BUTTON_POSITIVE)
            LOAD_DATABASE_DIALOG_ID -> vm.loadQuestionResult(which == DialogInterface.BUTTON_POSITIVE)
            // The language comes back in the payload bundle that confirmLanguageChange attached.
            // It is applied only on the positive button, and a missing payload shows an error
            // toast.
            CONFIRM_LANGUAGE_CHANGE -> if (which == DialogInterface.BUTTON_POSITIVE) {
                val language = payload?.getString(CONFIRM_LANGUAGE_CHANGE_PARAM)
                if (language != null) {
                    vm.confirmedLanguageChange(language)
                } else {
                    showToast("Υπήρξε πρόβλημα κατά την μεταφόρτωση της γλώσσας της εφαρμογής")
                }
            }
        }
        return true
    }

    /**
     * Returns false for commands not listed here and true for those it handles.
     */
    protected override fun executeCommand(cmd: ScreenCommand): Boolean {
        when (cmd) {
            is ShowLoadQuestionDialog -> askToLoadDatabase()
            is SelectFileToLoad -> doLoadDatabase()
            is ShowConfigurationDeleteWarning -> showConfigurationDeleteWarning()
            is ShowConfigurationDeleteSuccess -> configurationDeleted()
            is SetTheme -> updateTheme(cmd.theme)
            is ShowSetting -> showFragment(cmd.xml, cmd.extras)
            is AskLanguageChange -> confirmLanguageChange(cmd.language)
            is ShowEftDevices -> showEftDevices(cmd.message)
            else -> return false
        }
        return true
    }

    /**
     * Returns the path of the copy, or null when the resolver gives no stream or an IOException
     * occurs. The file name is fixed, so each restore overwrites the previous copy.
     */
    private fun copyToCache(uri: Uri): String? {
        return try {
            val input = contentResolver.openInputStream(uri) ?: return null
            val file = File(cacheDir, "restore_database")
            // Both streams are closed by use even when the copy throws.
            input.use { src -> file.outputStream().use { src.copyTo(it) } }
            file.absolutePath
        } catch (ex: IOException) {
            null
        }
    }

    private fun showFragment(xml: Int, extras: List<CustomSetting>) {
        val fragment = SettingsFragment.newInstance(xml, extras)
        // replace keeps a single settings fragment in R.id.content, and nothing is added to the
        // back stack, so Back does not return to an earlier page.
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
    }

    private fun updateTheme(theme: AppTheme) {
        SFAApplication.updateTheme(theme)
        // recreate rebuilds the activity so its views are inflated again after the theme update.
        recreate()
    }

    private fun askToLoadDatabase() {
        // If read access is already granted, the confirm dialog shows at once. Otherwise the
        // answer to the request arrives in onRequestPermissionsResult under
        // READ_EXTERNAL_STORAGE_REQUEST, which shows the same dialog on success.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadDbDialog()
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                SettingsActivity.Companion.READ_EXTERNAL_STORAGE_REQUEST)
        }
    }

    private fun confirmLanguageChange(language: String) {
        GenericDialogExtensions.buildMessage(CONFIRM_LANGUAGE_CHANGE,
            getString("Για να γίνει η αλλαγή θα πρέπει να γίνει επανεκκίνηση της εφαρμογής, θέλετε να συνεχίσετε;"))
            .setButtons(true, true)
            .setData(bundleOf(CONFIRM_LANGUAGE_CHANGE_PARAM to language))
            .show(this)
    }

    private fun showEftDevices(message: String) {
        // dialogFinished has no branch for this id, so pressing the button only closes the dialog.
        GenericDialogExtensions.buildMessage(101017, message).setButtons(true, false, false).show(this)
    }

    /**
     * The answer reaches vm.loadQuestionResult through dialogFinished.
     */
    private fun loadDbDialog() {
        GenericDialogExtensions.buildMessage(LOAD_DATABASE_DIALOG_ID, getString("Φόρτωση εξωτερικής βάσης δεδομένων;"))
            .setButtons(true, true, false)
            .show(this)
    }

    private fun doLoadDatabase() {
        // CATEGORY_OPENABLE limits the choice to content that openInputStream can read, which
        // copyToCache relies on.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        try {
            // The pick returns through onActivityResult under SELECT_FILE. If no app can handle
            // the intent, the view model is told instead.
            startActivityForResult(Intent.createChooser(intent, getString("Επιλογή αρχείου για φόρτωση")), SettingsActivity.Companion.SELECT_FILE)
        } catch (ex: ActivityNotFoundException) {
            vm.noFileManagerFound(ex)
        }
    }

    private fun showConfigurationDeleteWarning() {
        GenericDialogExtensions.buildMessage(DELETE_CONFIGURATION_DIALOG_ID,
            getString("ΠΡΟΕΙΔΟΠΟΙΗΣΗ: Πρόκειται για μια καταστρεπτική ενέργεια\n" +
                "Δεν θα είστε σε θέση να συνδεθείτε ξανά στην εφαρμογή χωρίς πρόσβαση στο διαδίκτυο\n" +
                "Είστε σίγουροι ότι θέλετε να συνεχίσετε;"))
            .setButtons(true, true, false)
            .setCancelable(false)
            .show(this)
    }

    private fun configurationDeleted() {
        GenericDialogExtensions.buildMessage(SettingsActivity.Companion.CONFIRM_CONFIGURATION_DIALOG_ID,
            getString("Τα αρχεία διαμόρφωσης διαγράφηκαν με επιτυχία. Θα γίνει επανεκκίνηση εφαρμογής"))
            .setButtons(true, false, false)
            .setCancelable(false)
            .show(this)
    }

    private fun showLoading(show: Boolean?) {
        // A null value counts as hidden.
        loading.visibility = if (show == true) View.VISIBLE else View.GONE
    }

    /**
     * The lookup runs on first access, which must come after the content view holding these ids is
     * in place.
     */
    private val loading: View by lazy { findViewById<View>(R.id.loading) }
    private val menu: NavigationView by lazy { findViewById<NavigationView>(R.id.menu) }

    companion object {
        /**
         * dialogFinished picks its branch by these ids, so they must stay distinct from one
         * another and from the other dialog ids this activity uses.
         */
        private const val CONFIRM_CONFIGURATION_DIALOG_ID = 422
        private const val DELETE_CONFIGURATION_DIALOG_ID = 3122
        private const val CONFIRM_LANGUAGE_CHANGE = 92091
        private const val CONFIRM_LANGUAGE_CHANGE_PARAM = "language"
        const val SELECT_FILE = 52
        private const val READ_EXTERNAL_STORAGE_REQUEST = 100
        private const val LOAD_DATABASE_DIALOG_ID = 91023

        fun getIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }
}
