/*
 * Shows ErrorHeader items in a RecyclerView and reports taps through the listener given at
 * construction. The adapter owns a private list that only submit replaces. submit diffs the
 * previous contents against the new list and dispatches the changes, so rows are updated
 * individually rather than the whole list being reloaded. Each holder keeps the item it last bound
 * so its click handler can pass that item back.
 */
package gr.dorbeno.sfa.activities.errors.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.errors.models.ErrorHeader

/**
 * Adapter for listing errors
 */
class ExceptionsListAdapter(private val listener: (ErrorHeader) -> Unit) :
	RecyclerView.Adapter<ExceptionsListAdapter.ErrorViewHolder>() {

	private val data = mutableListOf<ErrorHeader>()

	override fun getItemCount(): Int = data.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ErrorViewHolder =
		ErrorViewHolder(
			LayoutInflater.from(parent.context)
				.inflate(R.layout.list_item_exception, parent, false)
		)

	override fun onBindViewHolder(holder: ErrorViewHolder, position: Int) =
		holder.bind(data[position])

	fun submit(newList: List<ErrorHeader>) {
		// The old list is copied before clearing, because the callback keeps a reference to it and
		// would otherwise see the emptied list.
		val diffCallback = DiffCallback(data.toList(), newList)
		data.clear()
		data.addAll(newList)
		// The data is replaced first, so the item counts already match the new list when the
		// updates are dispatched.
		DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this)
	}

	/**
	 * The holder of each list item
	 */
	inner class ErrorViewHolder(view: View) : RecyclerView.ViewHolder(view) {

		private val message: TextView = view.findViewById(R.id.exception_message)
		private val time: TextView = view.findViewById(R.id.exception_time)

		/**
		 * Null until the first bind, so a click before then is ignored.
		 */
		private var error: ErrorHeader? = null

		init {
			itemView.setOnClickListener {
				error?.let { listener(it) }
			}
		}

		fun bind(errorEntity: ErrorHeader) {
			message.text = errorEntity.message
			time.text = errorEntity.date
			error = errorEntity
		}
	}

	/**
	 * Used by DiffUtil for updating the list efficiently and smoothly
	 */
	class DiffCallback(
		private val oldList: List<ErrorHeader>,
		private val newList: List<ErrorHeader>
	) : DiffUtil.Callback() {
		override fun getOldListSize(): Int = oldList.size

		override fun getNewListSize(): Int = newList.size

		override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
			oldList[oldItemPosition].id == newList[newItemPosition].id

		override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
			oldList[oldItemPosition].equals(newList[newItemPosition])
	}
}
