/*
 * Click listener that dismisses the snackbar it was built with, whichever view was clicked.
 */
package gr.dorbeno.sfa.activities.core

import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class CoreActivityShowNextSnackBarClosure1x1x2(val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(view: View) {
        snackbar.dismiss()
    }

}
