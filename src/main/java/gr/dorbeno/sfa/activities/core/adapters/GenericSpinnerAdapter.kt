/*
 * Shows a replaceable list of items in a spinner, using the platform's simple spinner layouts.
 */
package gr.dorbeno.sfa.activities.core.adapters

import android.content.Context
import android.widget.ArrayAdapter

class GenericSpinnerAdapter<T>(context: Context) : ArrayAdapter<T>(context, android.R.layout.simple_spinner_item) {
    private val items = mutableListOf<T>()

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    fun submit(items: List<T>) {
        // Change notifications stay off during clear and addAll so the spinner refreshes once, on
        // notifyDataSetChanged, which also turns automatic notification back on.
        setNotifyOnChange(false)
        this.items.clear()
        this.items.addAll(items)
        clear()
        addAll(this.items)
        notifyDataSetChanged()
    }
}
