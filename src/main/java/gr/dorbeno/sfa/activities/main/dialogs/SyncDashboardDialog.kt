/*
 * Shows a sync dashboard as an alert dialog. The host creates it through newInstance with a
 * SyncDashboardData parcel; onCreateDialog then inflates the layout, binds the views, wires the
 * clicks and renders that data. Later calls to updateData render new data and store it back into
 * the arguments. Each status line is a translated template whose inserted value is tinted with the
 * theme's secondary color. Every button forwards to the activity through
 * SyncDashboardDialogParent: the sync, upload, image and settings actions also dismiss the dialog,
 * while the detail and refresh actions leave it open.
 */
package gr.dorbeno.sfa.activities.main.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.SyncDashboardData
import gr.dorbeno.sfa.sync.ui.entitiesscreen.content.UploadsContentHandler
import gr.dorbeno.sfa.utils.getAttrColor

class SyncDashboardDialog : DialogFragment() {
    companion object {
        const val TAG = "sync_dashboard"
        const val DATA = "sync_dashboard_data"

        /**
         * Puts the initial data in the arguments bundle, so it survives fragment recreation and
         * onCreateDialog can read it back.
         */
        fun newInstance(initialData: SyncDashboardData) = SyncDashboardDialog().apply {
            arguments = Bundle().apply {
                putParcelable(DATA, initialData)
            }
        }
    }

    private val translator by lazy(SyncDashboardDialogTranslatorClosure2)
    /**
     * This and the views below are lateinit and filled by setUpBindings, so reading any of them
     * before onCreateDialog has run throws.
     */
    private lateinit var dialogView: View
    private lateinit var lastSyncText: TextView
    private lateinit var lastSyncImages: TextView
    private lateinit var dbSizeText: TextView
    private lateinit var uploadInfoText: TextView
    private lateinit var pendingJobsInfoText: TextView
    private lateinit var deviceNameCaption: TextView
    private lateinit var userNameCaption: TextView
    private lateinit var deviceName: TextView
    private lateinit var userName: TextView
    private lateinit var downloadButton: MaterialButton
    private lateinit var uploadButton: MaterialButton
    private lateinit var downloadDetails: MaterialButton
    private lateinit var uploadDetails: MaterialButton
    private lateinit var pendingDetails: MaterialButton
    private lateinit var downloadImages: MaterialButton
    private lateinit var downloadSettings: MaterialButton
    private lateinit var pendingRefresh: MaterialButton

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the AlertDialog builder owns the view once setView is
        // called.
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_sync_dashboard, null, false)
        val builder = AlertDialog.Builder(requireContext())
            .setOnCancelListener(this)
            .apply {
                setView(dialogView)
            }
        // Bindings must come before listeners and doUpdateData, since both use the lateinit
        // fields. doUpdateData reads the arguments, which updateData may have replaced, so a
        // recreated dialog shows the latest snapshot. If the parcel is missing, the text views
        // keep their layout defaults.
        setUpBindings(dialogView)
        setUpListeners()
        doUpdateData(arguments?.getParcelable(DATA))
        downloadButton.text = translator.translate("ΛΗΨΗ\nΔΕΔΟΜΕΝΩΝ")
        uploadButton.text = translator.translate("ΑΠΟΣΤΟΛΗ\nΔΕΔΟΜΕΝΩΝ")
        downloadDetails.text = translator.translate("Λεπτομέρειες")
        uploadDetails.text = translator.translate("Λεπτομέρειες")
        pendingDetails.text = translator.translate("Λεπτομέρειες")

        downloadImages.text = translator.translate("ΛΗΨΗ ΦΩΤΟΓΡΑΦΙΩΝ")
        downloadSettings.text = translator.translate("ΛΗΨΗ ΡΥΘΜΙΣΕΩΝ")

        deviceNameCaption.text = translator.translate("Όνομα συσκευής:")
        userNameCaption.text = translator.translate("Όνομα χρήστη:")
        val result = builder.create()
        // Sizes the window to its content and centers it; the window exists only once create has
        // been called.
        result.window?.apply {
            setLayout(WRAP_CONTENT, WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        return result
    }

    private fun setUpBindings(view: View) {
        lastSyncText = view.findViewById(R.id.sync_dash_last_sync)
        lastSyncImages = view.findViewById(R.id.sync_dash_last_sync_info)
        dbSizeText = view.findViewById(R.id.sync_dash_db_size)
        uploadInfoText = view.findViewById(R.id.sync_dash_upload_info)
        pendingJobsInfoText = view.findViewById(R.id.sync_dash_pending_text)
        deviceNameCaption = view.findViewById(R.id.sync_dash_device_name_caption)
        userNameCaption = view.findViewById(R.id.sync_dash_user_name_caption)
        deviceName = view.findViewById(R.id.sync_dash_device_name)
        userName = view.findViewById(R.id.sync_dash_user_name)
        downloadButton = view.findViewById(R.id.sync_dash_download_button)
        uploadButton = view.findViewById(R.id.sync_dash_upload_button)
        downloadDetails = view.findViewById(R.id.sync_dash_download_details)
        uploadDetails = view.findViewById(R.id.sync_dash_upload_details)
        pendingDetails = view.findViewById(R.id.sync_dash_pending_jobs_details)
        downloadImages = view.findViewById(R.id.sync_dash_download_images_button)
        downloadSettings = view.findViewById(R.id.sync_dash_download_settings_button)
        pendingRefresh = view.findViewById(R.id.sync_dash_pending_refresh_button)
    }

    private fun setUpListeners() {
        downloadButton.setOnClickListener { startSyncDownload() }
        uploadButton.setOnClickListener { startSyncUpload() }
        downloadDetails.setOnClickListener { showDownloadDetails() }
        uploadDetails.setOnClickListener { showUploadDetails() }
        pendingDetails.setOnClickListener { showPendingJobsDetails() }
        pendingRefresh.setOnClickListener { checkPendingJobs() }
        downloadImages.setOnClickListener { downloadImages() }
        downloadSettings.setOnClickListener { downloadSettings() }
    }

    /**
     * Requires onCreateDialog to have run, because doUpdateData writes into lateinit views.
     * requireArguments throws for an instance not built through newInstance.
     */
    fun updateData(data: SyncDashboardData) {
        requireArguments().putParcelable(DATA, data)
        doUpdateData(data)
    }

    private fun doUpdateData(data: SyncDashboardData?) {
        if (data == null) return

        // The argument starts with a newline, so the timestamp prints on its own line; formatText
        // still finds data.lastSync inside the result and tints it.
        lastSyncText.text = formatText(translator.translate("Προηγ. συγχρονισμός: %s", "\n${data.lastSync}"), data.lastSync)
            lastSyncImages.text = formatText(translator.translate("Προηγ. συγχρονισμός: %s", data.lastImages), data.lastImages)
        // A blank or "0" pending value shows the fixed no-pending message; any other value is
        // inserted into the template and tinted.
        if (data.pendingInfo.isBlank() || data.pendingInfo == "0") {
            pendingJobsInfoText.text = translator.translate("Δεν υπάρχουν εκκρεμή αποσταλμένα δεδομένα στον server")
        } else {
            pendingJobsInfoText.text = formatText(translator.translate("Υπάρχουν %s εκκρεμείς αποσταλμένες οντότητες στον server", data.pendingInfo), data.pendingInfo)
        }
        // The upload count is read from UploadsContentHandler on every refresh rather than taken
        // from data. For example, 3 local entities give "3", shown tinted, while 0 gives "0" and
        // the no-upload message.
        val uploadInfo = UploadsContentHandler().getAllEntities(requireContext()).size.toString()
        if (uploadInfo.isBlank() || uploadInfo == "0") {
            uploadInfoText.text = translator.translate("Δεν υπάρχουν δεδομένα προς αποστολή")
        } else {
            uploadInfoText.text = formatText(
                translator.translate("Υπάρχουν %s νέες και τροποποιημένες οντότητες προς αποστολή", uploadInfo),
                uploadInfo
            )
        }
        dbSizeText.text = formatText(translator.translate("Μέγεθος βάσης: %s", data.dbSize), data.dbSize)
        deviceName.text = data.deviceName
        userName.text = data.userName
    }

    /**
     * Tints the first occurrence of value in text. For example, text "Size: 12 MB" with value "12
     * MB" gives index 6 and a span from 6 to 11. If the translated text does not contain the
     * value, indexOf returns -1 and the text comes back untinted.
     */
    private fun formatText(text: String, value: String): Spannable {
        val index = text.indexOf(value)
        if (index == -1) return SpannableString(text)
        return SpannableStringBuilder(text).apply {
            setSpan(
                ForegroundColorSpan(requireContext().getAttrColor(R.attr.colorSecondary)),
                index, index + value.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }
    }

    /**
     * Runs when the dialog is cancelled, as registered in onCreateDialog. Inside apply, dismiss
     * resolves to this fragment, because the parent interface declares no dismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? SyncDashboardDialogParent)?.apply {
            dashboardCancelled()
            dismiss()
        }
    }

    /**
     * Hands the download to the activity and then closes the dashboard; without a parent nothing
     * happens and the dialog stays open.
     */
    private fun startSyncDownload() {
        (activity as? SyncDashboardDialogParent)?.apply {
            startSync()
            dismiss()
        }
    }

    private fun startSyncUpload() {
        (activity as? SyncDashboardDialogParent)?.apply {
            startUpload()
            dismiss()
        }
    }

    /**
     * Inside apply the innermost receiver wins, so this calls the parent's showDownloadDetails
     * rather than recursing into this method. The same holds for the other same-named helpers
     * below.
     */
    private fun showDownloadDetails() {
        (activity as? SyncDashboardDialogParent)?.apply {
            showDownloadDetails()
        }
    }

    private fun showUploadDetails() {
        (activity as? SyncDashboardDialogParent)?.apply {
            showUploadDetails()
        }
    }

    private fun showPendingJobsDetails() {
        (activity as? SyncDashboardDialogParent)?.apply {
            showPendingDetails()
        }
    }

    /**
     * Leaves the dialog open. New counts reach it only when the host calls updateData, since the
     * dialog reads nothing back from the activity.
     */
    private fun checkPendingJobs() {
        (activity as? SyncDashboardDialogParent)?.apply {
            checkPendingJobs()
        }
    }

    /**
     * Like the download and upload actions, this closes the dashboard once the parent has been
     * told.
     */
    private fun downloadImages() {
        (activity as? SyncDashboardDialogParent)?.apply {
            downloadImages()
            dismiss()
        }
    }

    private fun downloadSettings() {
        (activity as? SyncDashboardDialogParent)?.apply {
            downloadSettings()
            dismiss()
        }
    }

    /**
     * Callbacks the host activity implements. The dialog reaches them only through a safe cast of
     * activity, so under a host that does not implement it every button and cancel is ignored.
     */
    interface SyncDashboardDialogParent {
        fun dashboardCancelled()
        fun startSync()
        fun startUpload()
        fun showUploadDetails()
        fun showDownloadDetails()
        fun checkPendingJobs()
        fun showPendingDetails()
        fun downloadImages()
        fun downloadSettings()
    }
}
