/*
 * Click listener that asks the HeaderUDF to show the fields for its captured tab key.
 */
package gr.dorbeno.sfa.modules.udf

import android.view.View

internal class HeaderUDFInitTabsInlinedForEachLambda1(
    private val tabKey: String,
    private val udf: HeaderUDF
) : View.OnClickListener {
    override fun onClick(v: View) {
        udf.showFields(tabKey)
    }
}
