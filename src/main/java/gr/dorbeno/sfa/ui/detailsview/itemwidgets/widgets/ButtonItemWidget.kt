/*
 * Shows a detail-view item as a MaterialButton. The caption is resolved against the context row,
 * and an optional icon is looked up by name. A click passes the definition's data string to the
 * hosting activity as a menu action. Setup runs once, in the constructor. The caption, icon and
 * click listener are set in that order.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets

import android.content.Context

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.BaseActivity
import gr.dorbeno.sfa.ui.detailsview.DetailsView
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ButtonItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.getActivity
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser

open class ButtonItemWidget(context: Context, private val mDefinition: ButtonItemDefinition, contextRow: CursorRow?, parent: DetailsView?) : DetailItemWidget(context, contextRow, parent) {

    private val button: MaterialButton = findViewById(R.id.button_item_value)

    init {
        mContext = context
        // Any exception from the three setup steps is swallowed, so a failure in one step skips
        // the steps after it. For example, if caption resolution throws, the button gets no icon
        // and no click listener.
        try {
            setValue()
            setIcon()
            setupListeners()
        } catch (e: Exception) {
        }
    }

    private fun setupListeners() {
        // When the context's activity is not a BaseActivity, the as? cast yields null and the
        // click does nothing.
        button.setOnClickListener { (mContext.getActivity() as? BaseActivity)?.executeMenuAction(mDefinition.data, null) }
    }

    private fun setValue() {
        // The caption is passed twice: trimmed, as the column key looked up in the context row,
        // and untrimmed, as the third argument.
        button.text = DataBindingResolver.resolve(DataBindingResolver.trimColumn(mDefinition.caption), RowColumnBrowser(mContextRow), mDefinition.caption)
    }

    private fun setIcon() {
        val drawableId = IconUtils.getIconIdFromName(mDefinition.icon)
        // An icon name that IconUtils cannot map gives null, and the button is left without an
        // icon.
        if (drawableId != null) {
            button.icon = ContextCompat.getDrawable(mContext, drawableId)
        }
    }

    override fun getDefinition(): ItemDefinition {
        return mDefinition
    }

    /**
     * This is the same string that the click listener sends to executeMenuAction.
     */
    override fun getDataColumn(): String {
        return mDefinition.data
    }

    override fun getLayoutId(): Int {
        return R.layout.view_detailitem_button
    }

    /**
     * Returns whatever the button currently displays, whether it came from the resolved caption or
     * from setValue(value).
     */
    override fun getValue(): String {
        return button.text.toString()
    }

    override fun setValue(value: String) {
        button.text = value
    }

    override fun clearValue() {
        button.text = ""
    }

    override fun updateViewId(id: Int) {
        button.id = id
    }
}
