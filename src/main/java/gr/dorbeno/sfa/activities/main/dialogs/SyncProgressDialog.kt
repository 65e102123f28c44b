/*
 * Shows a non-cancelable dialog listing sync progress entries in a RecyclerView. The initial list
 * comes from the fragment's arguments, and updateProgress replaces it later. The per-entry retry
 * and the single cancel button both forward to the hosting activity through
 * SyncProgressDialogParent. In onCreateDialog, setUpBindings must run before initView and
 * doUpdateData, because the list and adapter are lateinit.
 */
package gr.dorbeno.sfa.activities.main.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.sync_old.SyncProgress
import gr.dorbeno.sfa.service.sync_old.SyncProgressAdapter
import java.util.UUID

class SyncProgressDialog : DialogFragment() {

    interface SyncProgressDialogParent {
        fun retry(id: UUID)
        fun cancelSync()
    }

    private lateinit var dialogView: View
    private lateinit var adapter: SyncProgressAdapter
    private lateinit var list: RecyclerView

    companion object {
        const val TAG = "sync_progress"
        const val PROGRESS = "${TAG}_PROGRESS"

        fun newInstance(progress: List<SyncProgress>) = SyncProgressDialog().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(PROGRESS, ArrayList(progress))
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val inflater = LayoutInflater.from(context)
        // Inflated with a null root because AlertDialog supplies its own container.
        dialogView = inflater.inflate(R.layout.dialog_sync_progress, null, false)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
            .setPositiveButton(Localization.translate("Ακύρωση"), null)
            .setCancelable(false)
        // The builder flag only affects the AlertDialog, but DialogFragment applies its own
        // isCancelable, so both are set to block back-press dismissal.
        isCancelable = false
        setUpBindings(dialogView)
        initView()
        // Reads the list back from arguments, so a recreated dialog shows the last progress stored
        // by newInstance or updateProgress.
        doUpdateData(arguments?.getParcelableArrayList<SyncProgress>(PROGRESS)?.toList())
        // Create the AlertDialog object and return it
        val dialog = builder.create()
        // The button exists only after the dialog is shown. Replacing its click listener here
        // stops AlertDialog's automatic dismiss, so the dialog stays open until the parent closes
        // it.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                doCancel()
            }
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        return dialog
    }

    private fun initView() {
        list.adapter = adapter
    }

    fun updateProgress(progress: List<SyncProgress>) {
        // Stores the list in arguments as well, so it survives recreation. Call only after
        // onCreateDialog, or the uninitialized adapter throws.
        arguments?.putParcelableArrayList(PROGRESS, ArrayList(progress))
        doUpdateData(progress)
    }

    private fun setUpBindings(view: View) {
        // Assumes the layout's root view is the RecyclerView itself; otherwise this cast throws.
        list = view as RecyclerView
        adapter = SyncProgressAdapter { retrySync(it) }
    }

    private fun doUpdateData(progress: List<SyncProgress>?) {
        // A missing list leaves the adapter's current contents untouched.
        progress ?: return
        adapter.setProgress(progress)
    }

    private fun retrySync(id: UUID) {
        (activity as? SyncProgressDialogParent)?.retry(id)
    }

    /**
     * Only notifies the activity; this dialog does not dismiss itself.
     */
    private fun doCancel() = (activity as? SyncProgressDialogParent)?.cancelSync()
}
