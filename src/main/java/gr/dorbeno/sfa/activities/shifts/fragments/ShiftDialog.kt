/*
 * Runs a shift dialog that shows start and end dates, mileages, a transport choice and notes, all
 * backed by a ShiftViewModel. User edits and spinner choices go up to the model, and the model's
 * state and loading flags come back down to redraw the views. Save and cancel only call the model,
 * which answers with a Dismiss command that closes the dialog through finish. updateState reads
 * the lateinit watchers, so setUpListeners has to run before the first state is observed.
 */
package gr.dorbeno.sfa.activities.shifts.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreDialogFragment
import gr.dorbeno.sfa.activities.core.adapters.GenericSpinnerAdapter
import gr.dorbeno.sfa.activities.shifts.commands.ShiftScreenCommand
import gr.dorbeno.sfa.activities.shifts.model.ShiftDialogState
import gr.dorbeno.sfa.activities.shifts.model.ShiftTransport
import gr.dorbeno.sfa.activities.shifts.viewmodels.ShiftViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.utils.textutils.ControlledTextWatcher

class ShiftDialog : CoreDialogFragment<ShiftViewModel>(), AdapterView.OnItemSelectedListener {
    /**
     * Each view is looked up once, on first use, through requireView, so touching any of them
     * while the fragment has no view throws.
     */
    private val dateStartLabel by lazy { requireView().findViewById<TextView>(R.id.date_start_label) }
    private val dateStart by lazy { requireView().findViewById<TextView>(R.id.date_start) }
    private val dateEndLabel by lazy { requireView().findViewById<TextView>(R.id.date_end_label) }
    private val dateEnd by lazy { requireView().findViewById<TextView>(R.id.date_end) }
    private val mileageStartLabel by lazy { requireView().findViewById<TextView>(R.id.mileage_start_label) }
    private val mileageStart by lazy { requireView().findViewById<EditText>(R.id.mileage_start) }
    private val mileageEndLabel by lazy { requireView().findViewById<TextView>(R.id.mileage_end_label) }
    private val mileageEnd by lazy { requireView().findViewById<EditText>(R.id.mileage_end) }
    private val transportLabel by lazy { requireView().findViewById<TextView>(R.id.transportation_label) }
    private val transport by lazy { requireView().findViewById<Spinner>(R.id.transportation) }
    private val notes by lazy { requireView().findViewById<TextInputLayout>(R.id.notes) }
    private val save by lazy { requireView().findViewById<MaterialButton>(R.id.save) }
    private val cancel by lazy { requireView().findViewById<MaterialButton>(R.id.cancel) }
    private val loading by lazy { requireView().findViewById<View>(R.id.loading) }
    private val endGroup by lazy { requireView().findViewById<Group>(R.id.end_group) }
    private val error by lazy { requireView().findViewById<TextView>(R.id.error) }

    /**
     * This is -1 only when the fragment has no arguments at all; show always stores an id, and
     * finish treats -1 as having nobody to notify.
     */
    private val dialogId: Int
        get() = arguments?.getInt(ID) ?: -1

    override val layout: Int = R.layout.dialog_shift
    override val vmClass: Class<ShiftViewModel> = ShiftViewModel::class.java
    // The handler for our delayed runnable
    private var dismissHandler: Handler? = null

    /**
     * The watchers carry a fromUser flag that separates typing from text written here through
     * their text property, so model updates are not sent back to the model.
     */
    private lateinit var notesWatcher: ControlledTextWatcher
    private lateinit var mileageStartWatcher: ControlledTextWatcher
    private lateinit var mileageEndWatcher: ControlledTextWatcher

    /**
     * Casts the layout's inner field; this throws if the notes layout holds no TextInputEditText.
     */
    private val notesText by lazy { notes.editText as TextInputEditText }

    private val adapter by lazy { GenericSpinnerAdapter<ShiftTransport>(requireContext()) }

    override fun initializeView(state: Bundle?) {
        // The adapter is attached here, so every later submit from updateState fills the list the
        // spinner already shows.
        transport.adapter = adapter
        dateStartLabel.text = getString("Έναρξη Βάρδιας:")
        dateEndLabel.text = getString("Λήξη Βάρδιας:")
        transportLabel.text = getString("Μεταφορικό:")
        mileageStartLabel.text = getString("Χλμ Αρχής:")
        mileageEndLabel.text = getString("Χλμ Τέλους:")

        notes.hint = getString("Σημειώσεις")
        cancel.text = getString("Ακύρωση")
        save.text = getString("Αποθήκευση")
    }

    override fun setUpListeners() {
        // A null Editable is sent as an empty string, so the model never receives null mileage or
        // notes.
        mileageStartWatcher = ControlledTextWatcher(mileageStart, afterChange = { s, fromUser ->
            if (fromUser) {
                vm.newMileageStart(s?.toString() ?: "")
            }
        })
        mileageEndWatcher = ControlledTextWatcher(mileageEnd, afterChange = { s, fromUser ->
            if (fromUser) {
                vm.newMileageEnd(s?.toString() ?: "")
            }
        })
        notesWatcher = ControlledTextWatcher(notesText, afterChange = { s, fromUser ->
            if (fromUser) {
                vm.newNotes(s?.toString() ?: "")
            }
        })
        save.setOnClickListener {
            vm.save()
        }
        cancel.setOnClickListener {
            vm.cancel()
        }
        // The fragment itself receives spinner changes through onItemSelected and
        // onNothingSelected.
        transport.onItemSelectedListener = this
    }

    override fun setUpObservers(vm: ShiftViewModel) {
        vm.loading.observe(::showLoading)
        vm.state.observe(this::updateState)
    }

    /**
     * Returns true only for Dismiss; false tells the caller the command was not handled here.
     */
    override fun executeCommand(command: ScreenCommand): Boolean {
        when (command) {
            is ShiftScreenCommand.Dismiss -> finish(command.success)
            else -> return false
        }
        return true
    }

    private fun showLoading(loading: Boolean) {
        // Save becomes INVISIBLE and keeps its space, while cancel becomes GONE and gives up its
        // space, and the progress view takes their place.
        save.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        cancel.visibility = if (loading) View.GONE else View.VISIBLE
        this.loading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Shows the message in the inline error text instead of a snackbar, whatever isError is, and
     * hides it 1500 ms later.
     */
    override fun showSnackBar(message: String?, isError: Boolean) {
        // Update the UI with the new text and make it visible
        error.text = message
        error.visibility = View.VISIBLE

        // 1. Remove any existing callbacks to prevent overlapping messages
        dismissHandler?.removeCallbacksAndMessages(null)

        // 2. Create a new Handler
        dismissHandler = Handler(Looper.getMainLooper())

        // 3. Post a delayed runnable
        dismissHandler?.postDelayed({
            // This code runs after 1500ms and hides the text
            error.visibility = View.GONE
        }, 1500)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        vm.transportSelected(null)
    }

    /**
     * An INVALID_POSITION is reported as no transport, the same as onNothingSelected.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position == AdapterView.INVALID_POSITION) {
            vm.transportSelected(null)
        } else {
            vm.transportSelected(adapter.getItem(position))
        }
    }

    fun updateState(state: ShiftDialogState?) {
        if (state == null) return

        // The end group is shown only when the state asks for it, and the start fields can be
        // locked while the end fields stay editable.
        endGroup.visibility = if (state.showEndGroup) View.VISIBLE else View.GONE
        transport.isEnabled = state.enableStartGroup
        mileageStart.isEnabled = state.enableStartGroup
        dateStart.text = state.startDate
        dateEnd.text = state.endDate

        // Text is written only when the model's value differs, so a field the user is typing in is
        // not overwritten with the same text.
        if (mileageStartWatcher.text != state.startMileage) {
            mileageStartWatcher.text = state.startMileage
        }
        if (mileageEndWatcher.text != state.endMileage) {
            mileageEndWatcher.text = state.endMileage
        }

        // Items are submitted before the selection is restored, so the indexOf below refers to the
        // list now in the spinner.
        adapter.submit(state.transportations)

        save.isEnabled = state.allowSave

        if (notesWatcher.text != state.notes) {
            notesWatcher.text = state.notes
        }
        // Matched by equality against the submitted list, and skipped when the spinner already
        // holds that item.
        if (transport.selectedItem != state.selectedTransportation) {
            val position = state.transportations.indexOf(state.selectedTransportation)
            transport.setSelection(position, true)
        }
    }

    /**
     * With id -1 the dialog closes at once; otherwise a host activity that implements
     * DialogFinishedListener gets RESULT_OK or RESULT_CANCELED and decides, and a false answer
     * keeps the dialog open. A host without that listener leads to dismissal.
     */
    private fun finish(success: Boolean) {
        val id = dialogId
        val canDismiss = if (id == -1) {
            true
        } else {
            (activity as? DialogFinishedListener)?.onDialogFinished(
                dialog, id, if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED, null
            ) ?: true
        }

        if (canDismiss) {
            this.dismiss()
        }
    }

    companion object {
        private const val ID = "ShiftDialog_id"
        const val TAG = "ShiftDialog"

        /**
         * For example, show(fm, 5) stores 5 under ID, and finish later reports 5 to the host
         * activity.
         */
        fun show(fm: FragmentManager, id: Int) {
            ShiftDialog().apply {
                arguments = bundleOf(ID to id)
            }.show(fm, TAG)
        }
    }
}
