/*
 * Click listener that dismisses the given Snackbar, whichever view was clicked.
 */
package gr.dorbeno.sfa.screens.base

import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class VMBaseActivityShowNextSnackBarClosure1x1x2(private val snackbar: Snackbar) : View.OnClickListener {
    override fun onClick(v: View) {
        snackbar.dismiss()
    }
}
