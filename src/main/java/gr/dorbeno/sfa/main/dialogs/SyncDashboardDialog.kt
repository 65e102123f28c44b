/*
 * Shows a sync summary dialog filled from a SyncDashboardData and passes each button press to the
 * hosting activity through SyncDashboardDialogParent. onCreateDialog inflates the layout, binds
 * the text views and click listeners, then fills the views from the data stored in the fragment
 * arguments. updateData later writes new data back into the arguments and refreshes the same
 * views. Actions that start work (download sync, upload, image download) dismiss the dialog after
 * the callback, while the detail and refresh actions leave it open. If the activity does not
 * implement the interface, button presses do nothing.
 */
package gr.dorbeno.sfa.main.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.main.model.SyncDashboardData
import gr.dorbeno.sfa.sync.ui.entitiesscreen.content.UploadsContentHandler
import gr.dorbeno.sfa.ui.AppTheme

class SyncDashboardDialog : DialogFragment() {
    /**
     * Callbacks the host activity implements; each private action method below casts the activity
     * to this type and skips the call when the cast fails.
     */
    interface SyncDashboardDialogParent {
        fun dashboardCancelled()
        fun startSync()
        fun downloadImages()
        fun startUpload()
        fun showDownloadDetails()
        fun showUploadDetails()
        fun showPendingDetails()
        fun checkPendingJobs()
    }

    private lateinit var dialogView: View
    /**
     * Set in setUpBindings, so any read before onCreateDialog has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lastSyncText: TextView
    private lateinit var lastSyncImages: TextView
    private lateinit var dbSizeText: TextView
    private lateinit var uploadInfoText: TextView
    private lateinit var pendingJobsInfoText: TextView
    private lateinit var deviceName: TextView
    private lateinit var userName: TextView

    companion object {
        const val TAG = "sync_dashboard"
        const val DATA = "sync_dashboard_data"

        /**
         * The data goes into the argument bundle so that onCreateDialog can read it, including
         * when Android recreates the fragment from its saved arguments.
         */
        fun newInstance(initialData: SyncDashboardData) = SyncDashboardDialog().also { fragment ->
            val args = Bundle()
            args.putParcelable(DATA, initialData)
            fragment.arguments = args
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.dialog_sync_dashboard, null, false)

        // DialogFragment is itself a DialogInterface.OnCancelListener, so back presses and touches
        // outside the dialog reach onCancel below.
        val dialog = AlertDialog.Builder(context!!)
            .setOnCancelListener(this)

        dialog.setView(dialogView)

        setUpBindings(dialogView)
        setUpListeners(dialogView)

        // A missing parcelable gives null, and doUpdateData then returns early, which leaves the
        // views as the layout defines them.
        doUpdateData(arguments?.getParcelable(DATA))

        val retval = dialog.create()

        // The window is sized to its content and centred after create(), because the window only
        // exists once the dialog is built.
        retval.window?.let {
            it.setLayout((WindowManager.LayoutParams.WRAP_CONTENT), (WindowManager.LayoutParams.WRAP_CONTENT))
            it.setGravity(Gravity.CENTER)
        }


        return retval
    }

    private fun setUpBindings(view: View) {
        lastSyncText = view.findViewById(R.id.sync_dash_last_sync)
        lastSyncImages = view.findViewById(R.id.sync_dash_last_sync_images)
        dbSizeText = view.findViewById(R.id.sync_dash_db_size)
        uploadInfoText = view.findViewById(R.id.sync_dash_upload_info)
        pendingJobsInfoText = view.findViewById(R.id.sync_dash_pending_text)
        deviceName = view.findViewById(R.id.sync_dash_device_name)
        userName = view.findViewById(R.id.sync_dash_user_name)
    }

    private fun setUpListeners(view: View) {
        view.findViewById<Button>(R.id.sync_dash_download_button).setOnClickListener { startSyncDownload() }
        view.findViewById<Button>(R.id.sync_dash_upload_button).setOnClickListener { startSyncUpload() }
        view.findViewById<Button>(R.id.sync_dash_download_details).setOnClickListener { showDownloadDetails() }
        view.findViewById<Button>(R.id.sync_dash_upload_details).setOnClickListener { showUploadDetails() }
        view.findViewById<Button>(R.id.sync_dash_pending_jobs_details).setOnClickListener { showPendingJobsDetails() }
        view.findViewById<Button>(R.id.sync_dash_pending_refresh_button).setOnClickListener { checkPendingJobs() }
        view.findViewById<Button>(R.id.sync_dash_download_images_button).setOnClickListener { downloadImages() }
    }

    fun updateData(data: SyncDashboardData) {
        // Keep the argument bundle in step with the shown data
        arguments!!.putParcelable(DATA, data)

        doUpdateData(data)
    }

    private fun doUpdateData(data: SyncDashboardData?) {
        val datas = data ?: return

        val lastSyncTextContent = getString(R.string.last_sync_label, datas.lastSync)
        // formatText colours the lastSync value inside the formatted label.
        lastSyncText.text = formatText(lastSyncTextContent, datas.lastSync)

        val lastSyncImagesTextContent = getString(R.string.last_sync_label, datas.lastImages)
        lastSyncImages.text = formatText(lastSyncImagesTextContent, datas.lastImages)

        // A blank or "0" count shows the plain no-jobs string. For example, "3" becomes the
        // pending_server_jobs text with "3" highlighted.
        if (datas.pendingInfo.isBlank() || datas.pendingInfo == "0") {
            pendingJobsInfoText.setText(R.string.no_pending_jobs)
        } else {
            val pendingJobsInfoTextContent = getString(R.string.pending_server_jobs, datas.pendingInfo)
            pendingJobsInfoText.text = formatText(pendingJobsInfoTextContent, datas.pendingInfo)
        }
        val uploadsHandler = UploadsContentHandler()
        // The upload count is not taken from SyncDashboardData. It is recounted from a new
        // UploadsContentHandler on each refresh and turned into a string so that it gets the same
        // "0" check and highlighting. context!! throws if the fragment is detached.
        val uploads = uploadsHandler.getAllEntities(context!!).size.toString()
        if (uploads.isBlank() || uploads == "0") {
            uploadInfoText.setText(R.string.no_upload_jobs)
        } else {
            val uploadInfoTextContent = getString(R.string.pending_upload_jobs, uploads)
            uploadInfoText.text = formatText(uploadInfoTextContent, uploads)
        }

        val sizeInfoContent = getString(R.string.db_size, datas.dbSize)

        dbSizeText.text = formatText(sizeInfoContent, datas.dbSize)

        deviceName.text = datas.deviceName
        userName.text = datas.userName
    }

    private fun formatText(content: String, target: String) : Spannable {
        // Only the first occurrence is coloured. For example, content "Last sync: 12:00" with
        // target "12:00" gives start 11 and a span over 11..16.
        val start = content.indexOf(target)
        // If the formatted string does not contain the value, it is returned uncoloured.
        if (start == -1) {
            return SpannableString(content)
        }
        val retval = SpannableStringBuilder(content)
        // Text inserted at the end of the highlighted run also takes the accent colour; text
        // inserted at its start does not.
        retval.setSpan(ForegroundColorSpan(AppTheme.Colors.Accent), start, start + target.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return retval
    }

    /**
     * The parent is told first, then the fragment is dismissed, so the fragment does not linger
     * after its dialog is cancelled.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? SyncDashboardDialogParent)?.let {
            it.dashboardCancelled()
            dismiss()
        }
    }

    /**
     * Starting a download closes the dashboard once the parent has been notified; startSyncUpload
     * and downloadImages follow the same pattern.
     */
    private fun startSyncDownload() {
        (activity as? SyncDashboardDialogParent)?.let {
            it.startSync()
            dismiss()
        }
    }

    private fun startSyncUpload() {
        (activity as? SyncDashboardDialogParent)?.let {
            it.startUpload()
            dismiss()
        }
    }

    /**
     * The detail actions do not dismiss, so the dashboard stays open under whatever the parent
     * shows.
     */
    private fun showDownloadDetails() {
        (activity as? SyncDashboardDialogParent)?.let {
            it.showDownloadDetails()
        }
    }

    private fun showUploadDetails() {
        (activity as? SyncDashboardDialogParent)?.let {
            it.showUploadDetails()
        }
    }

    private fun showPendingJobsDetails() {
        (activity as? SyncDashboardDialogParent)?.let {
            it.showPendingDetails()
        }
    }

    /**
     * A refresh request only notifies the parent; the new figures arrive when the parent calls
     * updateData.
     */
    private fun checkPendingJobs() {
        (activity as? SyncDashboardDialogParent)?.let {
            it.checkPendingJobs()
        }
    }

    private fun downloadImages() {
        (activity as? SyncDashboardDialogParent)?.let {
            it.downloadImages()
            dismiss()
        }
    }

}
