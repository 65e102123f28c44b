/*
 * Shows a progress dialog that the user cannot dismiss, listing the steps of saving an order and
 * marking which step is running. The caller moves it forward with setCurrentType. The adapter then
 * gives earlier steps a check and the chosen step an arrow, and DiffUtil redraws only the rows
 * that changed. A step set before the views exist is stored and applied once the adapter is built.
 * The cancel button is wired when the dialog is shown and is enabled only during the two waiting
 * steps. A press notifies a listener property and the activity, and dismissWithDelay closes the
 * dialog from a coroutine.
 */
package gr.dorbeno.sfa.documents.order.save

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.documents.order.save.OrderSaveDialog.OrderSaveDialogItemType.*
import gr.dorbeno.sfa.modules.translations.Localization
import kotlinx.coroutines.delay

class OrderSaveDialog() : DialogFragment() {
    private lateinit var dialogView : View

    private lateinit var progressBar:ProgressBar
    private lateinit var list: RecyclerView

    private var adapter: OrderSaveDialogAdapter? = null

    /**
     * Last step passed to setCurrentType; kept so that a step set before onCreateDialog is applied
     * when setUpViews builds the adapter.
     */
    private var currentType: OrderSaveDialogItemType? = null

    /**
     * Assigned only in onShow, so before the dialog is shown setCurrentType cannot enable or
     * disable it.
     */
    var cancel: View? = null

    /**
     * Told once, when the dialog is shown and its views can be updated.
     */
    var dialogReadyListener: DialogReadyListener? = null

    /**
     * Told when the user presses cancel, besides the hosting activity.
     */
    var dialogCancelListener: DialogCancelListener? = null

    /**
     * Whether the cancel button is offered at all; see [newInstance].
     */
    private val cancellable: Boolean
        get() = arguments?.getBoolean(CANCELLABLE, true) ?: true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_save_order, null)

        bindViews(dialogView)
        setUpViews()

        // The builder gets a null listener; the real one is set on the button in onShow, so a
        // press runs cancelled() without the builder's automatic dismiss.
        builder.setView(dialogView)
                //add buttons click listeners in onShow when ALERTDIALOG BUILDER
                .setPositiveButton("Ακύρωση", null)

        progressBar.isIndeterminate = true

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // Together with setCanceledOnTouchOutside(false), this stops back presses and outside
        // touches from closing the dialog, so closing goes through a dismiss call such as
        // dismissWithDelay.
        isCancelable = false
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                cancel = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                cancel?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        cancelled()
                    }
                })
                // The button always starts disabled here, even if the current step is already a
                // waiting one; it changes on the next setCurrentType.
                cancel?.isEnabled = false
                if (!cancellable) cancel?.visibility = View.GONE
                dialogReadyListener?.onSaveDialogReady()
                // Cleared so that a later show of the same dialog does not report readiness again.
                dialogReadyListener = null
            }
        })
        return dialog
    }

    private fun bindViews(dialogView: View) {
        progressBar = dialogView.findViewById(R.id.dialog_save_order_progress)
        list = dialogView.findViewById(R.id.dialog_save_order_list)
    }

    private fun setUpViews() {
        progressBar.isIndeterminate = true
        // List order is display order and decides which rows setCurrent checks off. Every row
        // starts with running null, so no icon shows. SAVE and SEND_SAVE share a label but are
        // different rows.
        adapter = OrderSaveDialogAdapter(listOf(
                OrderSaveDialogItem(SAVE, null, getString("Αποθήκευση παραστατικού")),
                OrderSaveDialogItem(RESERVE_NUMBERING, null, getString("Δέσμευση Αρίθμησης")),
                OrderSaveDialogItem(COMMERCIAL_POLICY, null, getString("Εφαρμογή υπολογισμού παραστατικού")),
                OrderSaveDialogItem(WAITING_COMMERCIAL_POLICY, null, getString("Αναμονή απάντησης υπολογισμού")),
                OrderSaveDialogItem(VALIDATING, null, getString("Έλεγχος ορθότητας παραστατικού")),
                OrderSaveDialogItem(COLLECTION, null, getString("Έλεγχος αυτόματης είσπραξης")),
                OrderSaveDialogItem(SEND, null, getString("Αποστολή παραστατικού")),
                OrderSaveDialogItem(WAITING, null, getString("Αναμονή απάντησης")),
                OrderSaveDialogItem(SEND_SAVE, null, getString("Αποθήκευση παραστατικού"))
        ))
        if (currentType != null) {
            adapter?.setCurrent(currentType ?: return)
        }
        list.adapter = adapter
    }

    fun setCurrentType(type: OrderSaveDialogItemType) {
        currentType = type
        adapter?.setCurrent(type)
        // For example, WAITING enables cancel and VALIDATING disables it again.
        cancel?.isEnabled = (type == WAITING || type == WAITING_COMMERCIAL_POLICY)
    }

    /**
     * Notifies both the property listener and an activity implementing
     * OrderSaveDialogCancelListener; neither path closes the dialog here.
     */
    internal fun cancelled() {
        dialogCancelListener?.onSaveDialogCancelled()
        (activity as? OrderSaveDialogCancelListener)?.onSaveDialogCancelled()
    }

    /**
     * Leaves the last step on screen for a moment before closing, so the user sees it complete.
     */
    suspend fun dismissWithDelay() {
        // Suspends for 500 ms, so this must be called from a coroutine. dismissAllowingStateLoss
        // avoids an exception if the host has already saved its state.
        delay(500L)
        dismissAllowingStateLoss()
    }

    private fun getString(text: String, vararg params: String): String {
        return Localization.translate(text, *params)
    }

    private class OrderSaveDialogAdapter(startingItems: List<OrderSaveDialogItem>) : RecyclerView.Adapter<OrderSaveDialogAdapter.OrderSaveDialogViewHolder>() {
        private val items: MutableList<OrderSaveDialogItem> = startingItems.toMutableList()

        /**
         * Example: setCurrent(VALIDATING) finds index 4, sets rows 0–3 to running=false (check)
         * and row 4 to running=true (arrow). Later rows keep their previous state, and a type not
         * in the list changes nothing.
         */
        fun setCurrent(type: OrderSaveDialogItemType) {
            // Snapshot taken before mutation so the diff can compare the old list with the new
            // one.
            val old = items.toList()
            val indx = items.indexOfFirst {
                it.type == type
            }
            if (indx == -1) {
                return
            }
            for (i in 0 until indx) {
                items[i] = items[i].copy(running = false)
            }
            items[indx] = items[indx].copy(running = true)
            DiffUtil.calculateDiff(OrderSaveDialogDiffCB(old, items.toList())).dispatchUpdatesTo(this)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderSaveDialogViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.dialog_save_order_item, parent, false)
            return OrderSaveDialogViewHolder(view)
        }

        override fun onBindViewHolder(holder: OrderSaveDialogViewHolder, position: Int) {
            holder.update(items[position])
        }

        private class OrderSaveDialogDiffCB(private val old: List<OrderSaveDialogItem>, private val new: List<OrderSaveDialogItem>) : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return old.size
            }

            override fun getNewListSize(): Int {
                return new.size
            }

            /**
             * Rows are matched by type, so a change only to running is treated as a content change
             * and the row is rebound in place.
             */
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return old[oldItemPosition].type == new[newItemPosition].type
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Data class equality compares type, running and description.
                return old[oldItemPosition] == new[newItemPosition]
            }

        }

        class OrderSaveDialogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.dialog_save_order_item_image)
            val text: TextView = view.findViewById(R.id.dialog_save_order_item_text)

            fun update(item: OrderSaveDialogItem) {
                // null means not reached and the icon is hidden but keeps its space; true shows an
                // arrow, false a check.
                if (item.running != null) {
                    image.visibility = View.VISIBLE
                    if (item.running) {
                        image.setImageResource(R.drawable.ic_arrow_right)
                    } else {
                        image.setImageResource(R.drawable.ic_check)
                    }
                } else {
                    image.visibility = View.INVISIBLE
                }
                text.text = item.description
            }
        }

    }

    /**
     * running is three-state: null for not reached, true for current, false for done.
     */
    private data class OrderSaveDialogItem(val type: OrderSaveDialogItemType, val running: Boolean?, val description: String)

    enum class OrderSaveDialogItemType {
        SAVE, RESERVE_NUMBERING, COMMERCIAL_POLICY, WAITING_COMMERCIAL_POLICY, VALIDATING, COLLECTION, SEND, WAITING, SEND_SAVE
    }

    /**
     * Implemented by the hosting activity; cancelled() finds it by casting the activity.
     */
    interface OrderSaveDialogCancelListener {
        fun onSaveDialogCancelled()
    }

    /**
     * Set through dialogCancelListener; it is called before the activity's listener.
     */
    interface DialogCancelListener {
        fun onSaveDialogCancelled()
    }

    interface DialogReadyListener {
        fun onSaveDialogReady()
    }

    companion object {

        const val TAG = "OrderSaveDialog"

        /**
         * Argument key. When it is missing, cancellable defaults to true, so newInstance() shows
         * the cancel button.
         */
        private const val CANCELLABLE = "OrderSaveDialog_cancellable"

        fun newInstance(): OrderSaveDialog {
            return OrderSaveDialog()
        }

        fun newInstance(cancellable: Boolean): OrderSaveDialog {
            return OrderSaveDialog().apply { arguments = bundleOf(CANCELLABLE to cancellable) }
        }

    }
}
