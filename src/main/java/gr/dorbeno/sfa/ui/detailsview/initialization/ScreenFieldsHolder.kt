/*
 * Exposes a cursor row holding screen field data to implementers.
 */
package gr.dorbeno.sfa.ui.detailsview.initialization

import gr.dorbeno.sfa.db.cursor.CursorRow

interface ScreenFieldsHolder {
    val screenFieldsData: CursorRow
}
