/*
 * Shows a list of SyncProgress entries in a RecyclerView, first from the fragment arguments and
 * then from updateProgress. A retry tap in a row, passed through the adapter callback, and the
 * positive button both go to the host activity through SyncProgressDialogParent. The dialog cannot
 * be cancelled by back press or by touching outside it, and its button only asks the parent to
 * cancel. Nothing in this class dismisses the dialog.
 */
package gr.dorbeno.sfa.main.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.service.sync_old.SyncProgress
import gr.dorbeno.sfa.service.sync_old.SyncProgressAdapter
import java.util.UUID

class SyncProgressDialog : DialogFragment() {
    interface SyncProgressDialogParent {
        fun retry(jobId: UUID)
        fun cancelSync()
    }

    private lateinit var dialogView: View
    private lateinit var adapter: SyncProgressAdapter
    private lateinit var list: RecyclerView

    companion object {
        const val TAG = "sync_progress"
        const val PROGRESS = "sync_progress_PROGRESS"

        fun newInstance(progress: List<SyncProgress>) = SyncProgressDialog().also { fragment ->
            val args = Bundle()
            args.putParcelableArrayList(PROGRESS, ArrayList(progress))
            fragment.arguments = args
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.dialog_sync_progress, null, false)

        val dialog = AlertDialog.Builder(context!!)

        // The button is given a null listener here and is wired after show, because the real click
        // handler replaces AlertDialog's default one.
        dialog.setView(dialogView)
            .setPositiveButton(R.string.cancel, null)
            .setCancelable(false)
        // The builder flag alone is not enough: DialogFragment applies its own isCancelable to the
        // dialog it shows.
        isCancelable = false

        setUpBindings(dialogView)
        initView()
        doUpdateData(arguments?.getParcelableArrayList<SyncProgress>(PROGRESS)?.toList())

        val retval = dialog.create()

        // The cancel button stops the sync instead of closing the dialog
        retval.setOnShowListener {
            // The button exists only once the dialog is shown. Replacing its listener stops
            // AlertDialog from dismissing on click, so a tap calls doCancel instead.
            retval.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                doCancel()
            }
        }

        retval.setCanceledOnTouchOutside(false)

        retval.window?.let {
            it.setLayout((WindowManager.LayoutParams.WRAP_CONTENT), (WindowManager.LayoutParams.WRAP_CONTENT))
            it.setGravity(Gravity.CENTER)
        }


        return retval
    }

    private fun initView() {
        list.adapter = adapter
    }

    fun updateProgress(progress: List<SyncProgress>) {
        // Keep the argument bundle in step with the shown progress
        arguments?.putParcelableArrayList(PROGRESS, ArrayList(progress))

        doUpdateData(progress)
    }

    private fun setUpBindings(view: View) {
        // The layout root must itself be a RecyclerView; otherwise this cast throws.
        list = view as RecyclerView
        // The adapter calls back with a job id, which retrySync forwards to the parent.
        adapter = SyncProgressAdapter(::retrySync)
    }

    private fun doUpdateData(progress: List<SyncProgress>?) {
        // A null list, such as missing arguments, leaves the adapter unchanged.
        adapter.setProgress(progress ?: return)
    }

    private fun retrySync(id: UUID) {
        (activity as? SyncProgressDialogParent)?.retry(id)
    }

    /**
     * The parent is only asked to cancel; the dialog stays open until something else dismisses it.
     */
    private fun doCancel() = (activity as? SyncProgressDialogParent)?.let {
        it.cancelSync()
    }
}
